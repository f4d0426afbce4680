package es.cynovex

/** Espera, mirando cada 20 ms, a que se cumpla [condicion]; falla con [que] pasados 30 s. */
fun esperar(que: String = "la condición", condicion: () -> Boolean) {
    val hasta = System.currentTimeMillis() + 30_000
    while (!condicion()) {
        check(System.currentTimeMillis() < hasta) { "No llegó a tiempo: $que" }
        Thread.sleep(20)
    }
}
