package com.nordarel.tt

// 小枚举：两种屏幕间导航目标。
enum class AppScreen { CHAT, SETTINGS }
