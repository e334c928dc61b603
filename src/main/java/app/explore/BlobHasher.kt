package app.explore

import java.security.MessageDigest

/** Content hashes of source files, the way git names a file's content. */
object BlobHasher {

    /** Git's blob SHA-1 of [text] as UTF-8: the hex SHA-1 of `blob <size>\u0000` followed by the bytes. */
    fun blobSha1(text: String): String {
        val bytes = text.toByteArray(Charsets.UTF_8)
        val digest = MessageDigest.getInstance("SHA-1")
        digest.update("blob ${bytes.size}\u0000".toByteArray(Charsets.UTF_8))
        return digest.digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
