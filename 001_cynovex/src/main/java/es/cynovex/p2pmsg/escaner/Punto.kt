package es.cynovex.p2pmsg.escaner

/** Punto del plano: normalizado en `[0,1]²` en un [Cuadrilatero], o en píxeles al enderezar. */
data class Punto(val x: Double, val y: Double)
