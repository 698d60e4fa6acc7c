/*
 * Names a hash-addressed blob and derives its blob and description download locations from the
 * hash.
 */
package com.nortevo.arctrl

/** One content-addressed runtime artifact. */
data class DepthRuntimeBlob(
    val hash: String,
    val sizeBytes: Long,
    val description: String
) {
    val url: String get() = "https://cdn.blobstore.example/blobs/$hash.blob"
    val descriptionUrl: String get() = "https://cdn.blobstore.example/blobs/$hash.txt"
}
