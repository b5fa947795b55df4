/*
 * Builds the app's shared objects once, wiring the repository, timer controller and backup
 * repository to one Room database and one mutex.
 */
package cn.sylatro.app

import android.content.Context

import androidx.room.Room

import cn.sylatro.app.core.backup.ZipBackupRepository
import cn.sylatro.app.core.database.RecipeDatabase
import cn.sylatro.app.core.files.ImageStore
import cn.sylatro.app.core.timer.TimerController
import cn.sylatro.app.data.repository.LocalRepository
import cn.sylatro.app.data.repository.Preferences

import kotlinx.coroutines.sync.Mutex

class AppContainer(context: Context) {
    /**
     * The same lock goes to the repository, timer and backup, so all three can coordinate through
     * it.
     */
    val gate = Mutex()
    val db: RecipeDatabase = Room.databaseBuilder(context, RecipeDatabase::class.java, "my-recipe.db")
        .addMigrations(RecipeDatabase.MIGRATION_1_2, RecipeDatabase.MIGRATION_2_3, RecipeDatabase.MIGRATION_3_4)
        .build()
    val repository = LocalRepository(db, gate)
    val images = ImageStore(context)
    val preferences = Preferences(context)
    val timer = TimerController(context, db, gate)
    val backup = ZipBackupRepository(context, db, images, timer, gate)
}
