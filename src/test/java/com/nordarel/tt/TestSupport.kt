package com.nordarel.tt

internal val chatgpt = ProviderConfig(Provider.CHATGPT, "gpt-4o-mini", StandInServer.OPENAI_KEY)
internal val vertex = ProviderConfig(Provider.VERTEX_AI, "gemini-2.0-flash", StandInServer.VERTEX_KEY)
internal val bedrock = ProviderConfig(Provider.BEDROCK, "anthropic.claude-3-haiku-20240307-v1:0", StandInServer.BEDROCK_KEY, StandInServer.BEDROCK_REGION)
internal val custom = ProviderConfig(Provider.CUSTOM, "local-model", StandInServer.CUSTOM_KEY, endpoint = StandInServer.CUSTOM_ENDPOINT)
