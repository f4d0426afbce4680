package es.cynovex.p2pmsg.transport

/**
 * File-private, so it does not clash with a TAG in other files.
 */
private const val TAG = "TorTransport"
