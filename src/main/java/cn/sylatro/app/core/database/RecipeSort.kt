package cn.sylatro.app.core.database

enum class RecipeSort(val label: String) {
    MANUAL("手动排序"),
    CREATED("创建时间"),
    UPDATED("更新时间"),
    NAME("菜名"),
    COOK("烹饪时长"),
}
