package es.cynovex.privchat.chat

/** Hay miembros sin la versión de grupos grandes. [peerIds]: cuáles. */
class SinCapacidadGrande(val groupId: String, val peerIds: List<String>) :
    IllegalStateException("Hay miembros sin la version de grupos grandes")
