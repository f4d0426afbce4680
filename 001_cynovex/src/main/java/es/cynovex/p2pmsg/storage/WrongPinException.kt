package es.cynovex.p2pmsg.storage

/** El PIN introducido no es el correcto. */
class WrongPinException : Exception("PIN incorrecto")
