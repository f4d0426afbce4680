package es.cynovex.p2pmsg.crypto

/** Resultado de un paso raiz: nueva raiz, nueva cadena, nuevo NHK y nuevo sobre. */
internal class PasoRaiz(val raiz: ByteArray, val cadena: ByteArray, val nhk: ByteArray, val nsobre: ByteArray)
