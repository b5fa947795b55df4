/*
 * Room row for the running timer, holding its deadline, boot count and remaining time.
 */
package cn.sylatro.app.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The id defaults to 1, so rows inserted without an id all share one key.
 */
@Entity(tableName = "active_timer")
data class ActiveTimer(
    @PrimaryKey val id: Int = 1,
    val recipeId: String,
    val stepId: String,
    val recipeName: String,
    val stepTitle: String,
    val durationSeconds: Long,
    /** 绝对截止时间 */
    val deadlineElapsed: Long,
    /** 开机次数 */
    val bootCount: Int,
    /** 剩余毫秒 */
    val remainingMillis: Long = 0,
    val state: String = "RUNNING",
    /** 版本token */
    val token: String = newId()
)
