package es.cynovex.p2pmsg.storage

/** Hace falta el PIN para abrir el almacén local. */
class PinRequiredException : Exception("Hace falta el PIN para abrir el almacén local")
