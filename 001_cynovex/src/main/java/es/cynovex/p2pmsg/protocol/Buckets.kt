package es.cynovex.p2pmsg.protocol

/**
 * Padding Buckets: tamanos fijos de relleno, en bytes, y su orden de menor a
 * mayor.
 */
object Buckets {
    const val TEXT = 1_024
    const val TEXT_LARGE = 16_384
    const val ATTACHMENT_SMALL = 262_144
    const val ATTACHMENT_FRAGMENT = 1_048_576

    /**
     * Keep ORDER ascending by size, with every entry a key of SIZES: 1 KiB, 16 KiB, 256 KiB, 1
     * MiB.
     */
    val ORDER = listOf("TEXT", "TEXT_LARGE", "ATTACHMENT_SMALL", "ATTACHMENT_FRAGMENT")

    val SIZES =
        mapOf(
            "TEXT" to TEXT,
            "TEXT_LARGE" to TEXT_LARGE,
            "ATTACHMENT_SMALL" to ATTACHMENT_SMALL,
            "ATTACHMENT_FRAGMENT" to ATTACHMENT_FRAGMENT,
        )
}
