package com.nordarel.tt

// 纯数据的单一 UI 状态对象。
data class AppState(
    val conversations: List<Conversation> = listOf(Conversation()),
    val selectedId: String? = null,
    val providers: List<ProviderConfig> = emptyList(),
    val summarizer: Provider? = null,
    val sendOnEnter: Boolean = true,
    val debugLogging: Boolean = false,
    val selectedLanguage: LanguageOption = LanguageOption.SYSTEM,
    val disclosureShown: Boolean = false,
    val searchEnabled: Boolean = true,
    val searchApiKey: String = "",
    val notificationsEnabled: Boolean = true,
    val greetingEnabled: Boolean = true,
    val greetingHour: Int = 8,
    val greetingMinute: Int = 0,
    val searching: Boolean = false,
    val searchStatus: String = "正在联网搜索…",
    val sending: Boolean = false,
    val currentScreen: AppScreen = AppScreen.CHAT,
    val errorMessage: String? = null,
)
