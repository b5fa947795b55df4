package cn.sylatro.app.core.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import org.json.JSONArray

@Database(
    entities = [
        Recipe::class, RecipeIngredient::class, RecipeStep::class, Tag::class, RecipeTag::class,
        Category::class, ShoppingItem::class, ActiveTimer::class,
    ],
    version = 4,
    exportSchema = false,
)
@TypeConverters(RecipeDatabase.Converters::class)
abstract class RecipeDatabase : RoomDatabase() {
    abstract fun dao(): RecipeDao

    /** A list of names is kept as a JSON array. */
    class Converters {
        @TypeConverter fun fromNames(names: List<String>): String = JSONArray(names).toString()
        @TypeConverter fun toNames(text: String): List<String> = JSONArray(text).let { array -> List(array.length(), array::getString) }
    }

    companion object {
        /** Version 2 tells seasonings from ingredients. */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE recipe_ingredients ADD COLUMN isSeasoning INTEGER NOT NULL DEFAULT 0")
            }
        }

        /** Version 3 adds a recipe's preparation notes and its manual order. */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE recipes ADD COLUMN preparation TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE recipes ADD COLUMN sortOrder INTEGER NOT NULL DEFAULT 0")
            }
        }

        /** Version 4 remembers which recipes a shopping item came from. */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE shopping_items ADD COLUMN sourceRecipeNames TEXT NOT NULL DEFAULT '[]'")
            }
        }
    }
}
