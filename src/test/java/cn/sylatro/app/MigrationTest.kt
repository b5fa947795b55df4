/*
 * Checks that a database built with the version-1 schema survives Room's migrations with its rows
 * intact. The test writes the version-1 tables and one row in each through plain SQLite, then
 * stamps the file as version 1. It then opens the same file through Room with three migrations
 * chained. Reading the rows back shows the old values kept, and the columns version 1 lacked
 * filled with defaults.
 */
package cn.sylatro.app

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import cn.sylatro.app.core.database.RecipeDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies the Android Context and SQLite this test runs on.
 */
@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    /** Version 1: no seasonings, no preparation or manual order, no shopping sources. */
    private val version1 = listOf(
        "CREATE TABLE `categories` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `parentId` TEXT, `sortOrder` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`parentId`) REFERENCES `categories`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )",
        "CREATE INDEX `index_categories_parentId` ON `categories` (`parentId`)",
        "CREATE TABLE `recipes` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `coverPath` TEXT, `categoryId` TEXT, `prepareMinutes` INTEGER, `cookMinutes` INTEGER, `favorite` INTEGER NOT NULL, `pinned` INTEGER NOT NULL, `lastUsedAt` INTEGER, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `deletedAt` INTEGER, PRIMARY KEY(`id`), FOREIGN KEY(`categoryId`) REFERENCES `categories`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )",
        "CREATE INDEX `index_recipes_categoryId` ON `recipes` (`categoryId`)",
        "CREATE TABLE `recipe_ingredients` (`id` TEXT NOT NULL, `recipeId` TEXT NOT NULL, `name` TEXT NOT NULL, `amount` TEXT NOT NULL, `unit` TEXT NOT NULL, `amountNote` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`recipeId`) REFERENCES `recipes`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
        "CREATE INDEX `index_recipe_ingredients_recipeId` ON `recipe_ingredients` (`recipeId`)",
        "CREATE TABLE `recipe_steps` (`id` TEXT NOT NULL, `recipeId` TEXT NOT NULL, `content` TEXT NOT NULL, `heat` TEXT NOT NULL, `timerSeconds` INTEGER, `sortOrder` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`recipeId`) REFERENCES `recipes`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
        "CREATE INDEX `index_recipe_steps_recipeId` ON `recipe_steps` (`recipeId`)",
        "CREATE TABLE `tags` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, PRIMARY KEY(`id`))",
        "CREATE TABLE `recipe_tags` (`recipeId` TEXT NOT NULL, `tagId` TEXT NOT NULL, PRIMARY KEY(`recipeId`, `tagId`), FOREIGN KEY(`recipeId`) REFERENCES `recipes`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`tagId`) REFERENCES `tags`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
        "CREATE INDEX `index_recipe_tags_tagId` ON `recipe_tags` (`tagId`)",
        "CREATE TABLE `shopping_items` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `note` TEXT NOT NULL, `bought` INTEGER NOT NULL, `sortOrder` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))",
        "CREATE TABLE `active_timer` (`id` INTEGER NOT NULL, `recipeId` TEXT NOT NULL, `stepId` TEXT NOT NULL, `recipeName` TEXT NOT NULL, `stepTitle` TEXT NOT NULL, `durationSeconds` INTEGER NOT NULL, `deadlineElapsed` INTEGER NOT NULL, `bootCount` INTEGER NOT NULL, `remainingMillis` INTEGER NOT NULL, `state` TEXT NOT NULL, `token` TEXT NOT NULL, PRIMARY KEY(`id`))",
        "INSERT INTO tags VALUES ('t1', '快手')",
        "INSERT INTO recipes VALUES ('r1', '番茄炒蛋', '下饭', NULL, NULL, 5, 10, 1, 0, NULL, 1, 2, NULL)",
        "INSERT INTO recipe_ingredients VALUES ('i1', 'r1', '鸡蛋', '2', '个', '', 0)",
        "INSERT INTO recipe_steps VALUES ('s1', 'r1', '翻炒', '大火', 60, 0)",
        "INSERT INTO recipe_tags VALUES ('r1', 't1')",
        "INSERT INTO shopping_items VALUES ('p1', '番茄', '熟一点', 1, 0, 1, 2)",
    )

    @Test
    fun version1MigratesToCurrentKeepingItsData() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // getDatabasePath resolves the name inside the app's database directory, the same place
        // Room opens "old.db" from. mkdirs creates that directory, which may not exist before any
        // database has been made.
        val file = context.getDatabasePath("old.db").also { it.parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            version1.forEach(db::execSQL)
            // Sets SQLite's user_version, which Room reads to decide which migrations to run. use
            // closes the file before Room opens it.
            db.version = 1
        }
        // The migrations must chain without a gap from 1 up to the database's declared version;
        // Room will not open a file it has no migration path for.
        val database = Room.databaseBuilder(context, RecipeDatabase::class.java, "old.db")
            .addMigrations(RecipeDatabase.MIGRATION_1_2, RecipeDatabase.MIGRATION_2_3, RecipeDatabase.MIGRATION_3_4)
            .build()
        // build() opens nothing. This first query opens the file, and that is when the migrations
        // run.
        val recipe = database.dao().recipes().single()
        assertEquals("番茄炒蛋", recipe.recipe.name)
        // preparation and sortOrder did not exist in version 1; after the migrations they read as
        // an empty string and 0.
        assertEquals("" to 0, recipe.recipe.preparation to recipe.recipe.sortOrder)
        // The old ingredient row gains isSeasoning as false.
        assertFalse(recipe.ingredients.single().isSeasoning)
        // The step's 60-second timer survives the migrations unchanged.
        assertEquals(listOf(60L), recipe.steps.map { it.timerSeconds })
        assertEquals(listOf("快手"), recipe.tags.map { it.name })
        val item = database.dao().shopping().single()
        // bought, stored as 1, reads back as true. The shopping source names, absent in version 1,
        // come back as an empty list.
        assertEquals(Triple("番茄", true, emptyList<String>()), Triple(item.name, item.bought, item.sourceRecipeNames))
        // The class has no @After for this database, so it is closed here.
        database.close()
    }
}
