/*
 * Checks the Permisos rules for reacting, editing and deleting for everyone. It covers read-only
 * mode, the group permission bits, the moderator flag and the case with no group at all.
 */
package es.cynovex.privchat.escritorio.app

import es.cynovex.privchat.chat.GrupoUi
import kotlin.test.Test
import kotlin.test.assertEquals

class PermisosTest {

    /**
     * Builds a GrupoUi where only soloLectura, soyModerador and permisos vary, and every other
     * field stays fixed.
     */
    private fun grupo(soloLectura: Boolean = false, soyModerador: Boolean = false, permisos: Int = 0) = GrupoUi(
        groupId = "g", nombre = "g", nombreOficial = "g", soyAdmin = false, estado = "activo",
        adminPeerId = "a", adminNombre = null, soloLectura = soloLectura, enLista = true,
        miembros = emptyList(), lastMessage = null, ephemeralTtl = null, soyModerador = soyModerador,
        permisos = permisos,
    )

    /** (reaccionar, editar, borrar lo propio para todos, borrar lo ajeno para todos) */
    private fun permisos(g: GrupoUi?) = listOf(
        Permisos.puedeReaccionar(g), Permisos.puedeEditar(g),
        Permisos.puedeEliminarParaTodos(g, true), Permisos.puedeEliminarParaTodos(g, false),
    )

    @Test
    fun `el modo solo lectura cierra reaccionar y editar incluso al moderador, que aun borra lo ajeno`() {
        assertEquals(listOf(false, false, false, false), permisos(grupo(soloLectura = true)))
        assertEquals(listOf(false, false, false, true), permisos(grupo(soloLectura = true, soyModerador = true)))
    }

    @Test
    fun `los bits de permisos cierran a un miembro lo que al privilegiado le quedan abiertos`() {
        // 4 reaccionar + 8 editar
        assertEquals(listOf(false, false, false, false), permisos(grupo(permisos = 12)))
        // With the same bits set, the moderator keeps all four actions.
        assertEquals(listOf(true, true, true, true), permisos(grupo(permisos = 12, soyModerador = true)))
        // With no bits set, a plain member can do everything except delete someone else's message
        // for everyone.
        assertEquals(listOf(true, true, true, false), permisos(grupo()))
    }

    @Test
    fun `sin grupo solo se borra para todos lo propio`() {
        assertEquals(listOf(false, false, true, false), permisos(null))
    }
}
