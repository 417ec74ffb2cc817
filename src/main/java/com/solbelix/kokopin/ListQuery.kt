package com.solbelix.kokopin

/** 列表页查询条件:搜索词 + 状态筛选 + 标签筛选 + 排序 */
data class ListQuery(
    val text: String = "",
    val status: StatusFilter = StatusFilter.All,
    val tag: String? = null,
    val sort: SortMode = SortMode.New,
)
