package es.cynovex.privchat.chat

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.comun.ahoraMs
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import es.cynovex.p2pmsg.protocol.ColaCerca
import es.cynovex.p2pmsg.storage.SecureStorage
import es.cynovex.p2pmsg.transport.Cerca

/**
 * Intercambio de claves por par.
 *
 *  - Para cada par mantengo una tabla de semillas de 32 bytes: las mías
 *    (`propia`) y las que me ofrece el otro (`recibida`).
 *  - El dueño del par (ver [soyDueno]) propone semillas nuevas; quedan
 *    `pendiente` hasta que el otro hace eco de ellas y entonces pasan a
 *    `confirmada`.
 *  - De cada semilla se deriva la clave del par v2; si no hay semilla se usa la v1.
 */
internal class ClavesPar(
  private val storage: SecureStorage,
  private val miPeerId: String,
) {

  /** Desempate: gana el peerId más bajo. Lo decide cada lado igual. */
  private fun soyDueno(peerId: String) = miPeerId < peerId

  /** La semilla con la que debemos hablarnos, o null si no hay pacto. */
  private fun semillaDeAnuncio(
    peerId: String,
    semillas: List<SecureStorage.SemillaPar>,
    uso: Int,
    eco: Int,
  ): SecureStorage.SemillaPar? {
    // Both sides compare the same two ids as strings, so exactly one side is owner. The owner
    // follows the other's echo, and the non-owner follows the owner's announced id.
    if (!soyDueno(peerId)) {
      // El otro es dueño: obedezco su anuncio si es una que él me ofreció.
      return semillas.firstOrNull { !it.propia && it.id == uso }
    }
    // Soy dueño: solo si el otro hace eco de una mía uso la confirmada.
    if (semillas.none { it.propia && it.id == eco }) return null
    // Any echoed own seed counts, even a pending one. The seed used is still only a confirmed one.
    return semillas.firstOrNull { it.propia && it.estado == CONFIRMADA }
  }

  /** Construye el payload de cola que digo en mis anuncios hacia este par. */
  fun colaPara(peerId: String): ByteArray = storage.locked {
    var semillas = storage.semillasPar(peerId)
    val (uso, eco) = storage.parEstado(peerId)
    if (soyDueno(peerId)) {
      // ¿Necesito generar una semilla nueva para ofrecer?
      val pendiente = semillas.firstOrNull { it.propia && it.estado == PENDIENTE }
      if (pendiente == null) {
        val confirmada = semillas.firstOrNull { it.propia && it.estado == CONFIRMADA }
        // createdAt is in seconds and scaled to ms. With the default rotarMs, a seed older than
        // 86,400,000 ms is rotated.
        val vieja = confirmada != null && ahoraMs() - confirmada.createdAt * 1000L > rotarMs
        // El otro ya no hace eco de ninguna mía: la ha perdido.
        val perdida = confirmada != null && semillas.none { it.propia && it.id == eco }
        if (confirmada == null || vieja || perdida) {
          var id: Int
          // Four random bytes become a big-endian int. The mask clears the sign bit, so ids run
          // from 0 to 2^31-1.
          do {
            id = CryptoPrimitives.randomBytes(4).fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xFF) }
              .and(0x7FFFFFFF)
          } while (id == 0 || semillas.any { it.id == id })
          storage.guardarSemillaPar(peerId, id, CryptoPrimitives.randomBytes(32), propia = true, estado = PENDIENTE)
          // Reloaded so the new pending seed is picked up as the proposal below.
          semillas = storage.semillasPar(peerId)
          Registro.i(TAG, "Semilla nueva para ${peerId.take(8)} (${if (confirmada == null) "primera" else if (perdida) "el otro perdió la suya" else "rotación"})")
        }
      }
      val propuesta = semillas.firstOrNull { it.propia && it.estado == PENDIENTE }
      val anuncio = semillaDeAnuncio(peerId, semillas, uso, eco)
      ColaCerca.codificar(
        ColaCerca.Cola(uso = anuncio?.id ?: 0, eco = 0, propuestaId = propuesta?.id ?: 0, semilla = propuesta?.semilla),
      )
    } else {
      // No soy dueño: anuncio la suya y hago eco de la primera recibida.
      val anuncio = semillaDeAnuncio(peerId, semillas, uso, eco)
      val ultima = semillas.firstOrNull { !it.propia }
      ColaCerca.codificar(ColaCerca.Cola(uso = anuncio?.id ?: 0, eco = ultima?.id ?: 0))
    }
  }

  /** Proceso la cola que me ha llegado en un anuncio de ese par. */
  fun colaRecibida(peerId: String, cola: ColaCerca.Cola) {
    storage.locked {
      // Stored before anything else, so later calls to colaPara and claves see the peer's latest
      // uso and eco.
      storage.setParEstado(peerId, cola.uso, cola.eco)
      val semillas = storage.semillasPar(peerId)
      if (soyDueno(peerId)) {
        // Me han hecho eco de una mía: queda confirmada.
        val ecoada = semillas.firstOrNull { it.propia && it.id == cola.eco }
        if (ecoada != null && ecoada.estado == PENDIENTE) {
          storage.setEstadoSemillaPar(peerId, ecoada.id, CONFIRMADA)
          Registro.i(TAG, "Semilla confirmada por ${peerId.take(8)}")
          storage.semillasPar(peerId).filter { it.propia && it.estado == CONFIRMADA }
            .drop(GUARDO_PROPIAS).forEach { storage.borrarSemillaPar(peerId, it.id) } // me quedo con las 2 primeras
        }
      } else if (cola.tienePropuesta && semillas.none { it.id == cola.propuestaId }) {
        // This relies on tienePropuesta implying a non-null seed, since the !! throws otherwise.
        storage.guardarSemillaPar(peerId, cola.propuestaId, cola.semilla!!, propia = false, estado = RECIBIDA)
        // Me quedo con las 3 primeras recibidas y con la que esté en uso.
        storage.semillasPar(peerId).filter { !it.propia }.drop(GUARDO_RECIBIDAS)
          .filter { it.id != cola.uso }.forEach { storage.borrarSemillaPar(peerId, it.id) }
      }
    }
  }

  /** Conjuntos de claves que acepto para descifrar paquetes de ese par. */
  fun claves(peerId: String, v1: ByteArray): Cerca.ClavesDelPar = storage.locked {
    val semillas = storage.semillasPar(peerId)
    val (uso, eco) = storage.parEstado(peerId)
    val anuncio = semillaDeAnuncio(peerId, semillas, uso, eco)?.let { derivarClaveDelPar(it, peerId) } ?: v1
    val mias = semillas.filter { if (soyDueno(peerId)) it.propia else !it.propia }
    // Si el otro no usa ninguna de estas semillas, acepto también la v1.
    val otroEnV1 = uso == 0 || mias.none { it.id == uso }
    Cerca.ClavesDelPar(anuncio, mias.map { derivarClaveDelPar(it, peerId) } + if (otroEnV1) listOf(v1) else emptyList())
  }

  /**
   * Como [claves], pero sin recurrir a la v1: null si no hay semilla de anuncio.
   */
  fun clavesRenovadas(peerId: String): Cerca.ClavesDelPar? = storage.locked {
    val semillas = storage.semillasPar(peerId)
    val (uso, eco) = storage.parEstado(peerId)
    val s = semillaDeAnuncio(peerId, semillas, uso, eco) ?: return@locked null
    val mias = semillas.filter { if (soyDueno(peerId)) it.propia else !it.propia }
    Cerca.ClavesDelPar(derivarClaveDelPar(s, peerId), mias.map { derivarClaveDelPar(it, peerId) })
  }

  /**
   * Claves que se dan por buenas para un paquete de este par: las aceptadas
   * por [claves] más la v1, sin repetidas.
   */
  fun clavesDePaquete(peerId: String, v1: ByteArray): List<ByteArray> =
    (claves(peerId, v1).let { it.aceptadas + listOf(v1) }).distinctBy { it.toList() }

  private fun derivarClaveDelPar(s: SecureStorage.SemillaPar, peerId: String): ByteArray {
    return Cerca.claveDelParV2(s.semilla, miPeerId, peerId)
  }

  companion object {
    private const val TAG = "ClavesPar"
    const val ROTAR_MS = 24 * 3_600_000L

    /**
     * Volatile so a changed rotarMs is seen by every thread that calls colaPara.
     */
    @Volatile
    internal var rotarMs = ROTAR_MS

    const val GUARDO_PROPIAS = 2
    const val GUARDO_RECIBIDAS = 3
    private const val PENDIENTE = "pendiente"
    private const val CONFIRMADA = "confirmada"
    private const val RECIBIDA = "recibida"
  }
}
