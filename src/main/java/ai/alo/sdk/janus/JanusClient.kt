package ai.alo.sdk.janus

private const val KeepaliveTimeout = 30
