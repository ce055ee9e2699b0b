package com.nordarel.tt

/**
 * The model providers tera can ask; declaration order is the order providers are listed and asked in.
 */
enum class Provider(
    val label: String,
    val defaultModel: String,
    val defaultEndpoint: String = "",
    val requiresRegion: Boolean = false,
    val requiresEndpoint: Boolean = false,
) {
    CHATGPT("ChatGPT", "gpt-4o-mini", "https://api.openai.com/v1/chat/completions"),
    VERTEX_AI("Vertex AI", "gemini-2.0-flash"),
    BEDROCK("Bedrock", "anthropic.claude-3-haiku-20240307-v1:0", requiresRegion = true),
    CUSTOM("Custom", "", requiresEndpoint = true),
}
