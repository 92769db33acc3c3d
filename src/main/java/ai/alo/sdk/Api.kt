package ai.alo.sdk
