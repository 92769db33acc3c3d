package ai.alo.sdk

import kotlinx.serialization.Serializable

/**
 * Details about this PTT context.
 */
@Serializable
data class PttContext(
    /**
     * The parent ID.
     */
    val parentId: String?,

    /**
     * BCP-47 language tag.
     */
    val bcp47LanguageTag: String?,
)
