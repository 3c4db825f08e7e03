/*
 * One share target: activity component, shown label and optional icon bytes.
 */
package share

data class ShareTargetInfo(
    val packageName: String,
    val className: String,
    val label: String,
    val iconBytes: ByteArray?,
)
