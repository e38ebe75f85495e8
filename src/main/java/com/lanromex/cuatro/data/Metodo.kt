/*
 * Supplies the app's teaching content as a single read-only list of Leccion values, ordered from
 * beginner to advanced topics. The list is built once inside the Metodo object from literal data,
 * with no computation or mutable state. Each lesson carries display text (titulo, resumen,
 * parrafos) and, optionally, chord names and a rhythm identifier that tie it to other material.
 * Lessons that only explain concepts leave those two fields out, so they keep the Leccion
 * defaults: an empty chord list and a null rhythm.
 */
package com.lanromex.cuatro.data

/**
 * Contenido didactico de "Metodo". Secuencia lineal de lecciones
 * (principiante -> avanzado).
 */
object Metodo {

    /**
     * List order is the lesson order, and each titulo repeats its position as a leading number, so
     * inserting or moving a lesson means renumbering the titles by hand. acordes uses letter chord
     * symbols with suffixes (for example "F#m", "A7", "Dmaj7"), while the paragraphs name the same
     * chords in solfège, so the two must be edited together; lesson 6 lists five chords that cover
     * two keys. ritmo holds plain string IDs ("vals", "joropo", "onda_nueva") that nothing here
     * validates. Lessons 1, 2, 8 and 9 set neither field, and lesson 3 sets a rhythm with no
     * chords.
     */
    val LECCIONES: List<Leccion> = listOf(

        // 1. ------------------------------------------------------------
        Leccion(
            titulo = "1 · Conoce tu cuatro",
            resumen = "Partes del instrumento y cómo se cuentan las cuerdas.",
            parrafos = listOf(
                "El cuatro es el instrumento nacional de Venezuela: cuatro cuerdas de nailon sobre una caja pequeña, heredera de la guitarrilla renacentista que llegó con los españoles.",
                "De arriba abajo: clavijero con sus cuatro clavijas, cejuela (la piecita donde las cuerdas pasan al diapasón), diapasón con los trastes, la tapa con la boca y el puente donde se amarran las cuerdas.",
                "Las cuerdas se cuentan desde el piso: la 1.ª es la que queda más abajo al tomar el cuatro y la 4.ª la que queda más cerca de tu cara. En los diagramas de esta app la 4.ª va a la izquierda (a la derecha si activas el modo zurdo).",
                "Los trastes se cuentan desde la cejuela: \"traste 2\" es poner el dedo justo detrás de la segunda barrita de metal, no encima.",
            ),
        ),

        // 2. ------------------------------------------------------------
        Leccion(
            titulo = "2 · Afinación tradicional",
            resumen = "La – Re – Fa# – Si, y por qué la 1.ª suena más grave.",
            parrafos = listOf(
                "De la 4.ª a la 1.ª: La, Re, Fa#, Si. Se suele recordar como \"la-re-fa-si\".",
                "Es una afinación re-entrante: la 1.ª cuerda (Si) suena más grave que la 2.ª (Fa#) y que la 3.ª (Re). Por eso los acordes del cuatro tienen ese brillo apretado tan propio: no hay un bajo profundo, las cuatro notas viven en la misma octava y media.",
                "Usa la pestaña Afinar: toca una cuerda y espera a que la aguja quede en el centro y el nombre se ponga verde. Si aparece \"muy baja\", aprieta la clavija; si dice \"muy alta\", aflójala. Afina siempre subiendo hacia la nota: si te pasas, afloja un poco y vuelve a subir, así la cuerda no se desliza después.",
                "Para comprobar de oído: la 4.ª pisada en el traste 5 suena igual que la 3.ª al aire (Re). La 3.ª en el traste 4 suena igual que la 2.ª al aire (Fa#). Y la 4.ª en el traste 2 suena exactamente igual que la 1.ª al aire (Si). Si esas tres parejas suenan al unísono, el cuatro está afinado consigo mismo.",
                "¿Tocas con otros instrumentos afinados un poco distinto? Cambia la calibración (La4 = 440 Hz) en el afinador, o elige otra afinación en Ajustes.",
            ),
        ),

        // 3. ------------------------------------------------------------
        Leccion(
            titulo = "3 · La mano derecha",
            resumen = "Rasgueo abajo, arriba y el chasquido.",
            parrafos = listOf(
                "El cuatro se rasguea con los dedos, sin púa. Hacia abajo golpean las uñas (sobre todo la del índice y el medio); hacia arriba, la yema.",
                "Mueve la muñeca, no el brazo: la mano cae y sube como si sacudieras agua de los dedos. El brazo apenas acompaña.",
                "El chasquido o apagado (✕ en los patrones) es el alma del ritmo venezolano: un golpe hacia abajo en el que el canto de la mano o la palma cae sobre las cuerdas y las frena en seco. Suena \"chak\". Practícalo solo, sin acordes, hasta que salga limpio.",
                "En la pestaña Ritmo puedes oír cada patrón, bajarle el tempo y editarlo paso a paso.",
            ),
            ritmo = "vals",
        ),

        // 4. ------------------------------------------------------------
        Leccion(
            titulo = "4 · Primeros acordes: Re, Sol y La7",
            resumen = "El círculo armónico en Re, la base de cientos de canciones.",
            parrafos = listOf(
                "Re mayor es el acorde más fácil del cuatro: tres cuerdas al aire y un solo dedo en el traste 3 de la 1.ª.",
                "Sol mayor y La7 completan el círculo armónico de Re: I – IV – V7. Con estos tres acordes se acompaña una enorme cantidad de joropos, valses y aguinaldos.",
                "Ejercicio: cuatro rasgueos abajo en cada acorde, cambiando sin parar la mano derecha. Al principio lento; lo importante es no detenerse. Luego prueba el Estudio 1 en Canciones.",
            ),
            acordes = listOf("D", "G", "A7"),
            ritmo = "vals",
        ),

        // 5. ------------------------------------------------------------
        Leccion(
            titulo = "5 · Los menores: Mi m, Si m, Fa# m",
            resumen = "Los acordes tristes de la tonalidad de Re.",
            parrafos = listOf(
                "En la tonalidad de Re viven también tres acordes menores: Mi m (II), Fa# m (III) y Si m (VI).",
                "Si m es el relativo menor de Re: muchas canciones van de Re a Si m y vuelven. Fíjate en que Si m con séptima son las cuatro cuerdas al aire.",
                "Ejercicio: Re – Si m – Mi m – La7, un compás cada uno.",
            ),
            acordes = listOf("Bm", "Em", "F#m", "A7"),
            ritmo = "vals",
        ),

        // 6. ------------------------------------------------------------
        Leccion(
            titulo = "6 · Otras tonalidades: La y Mi",
            resumen = "Para cantar más alto (o acompañar al arpa en La).",
            parrafos = listOf(
                "Círculo en La: La – Re – Mi7. Círculo en Mi: Mi – La – Si7.",
                "Mi mayor cae cómodo con tres dedos en el traste 2 y la 1.ª al aire. Si7 se hace con un solo dedo: traste 1 de la 3.ª.",
                "Cuando una canción quede muy grave o muy aguda para tu voz, ve a la canción y usa \"Tono\" para transponerla; la app recalcula todos los diagramas.",
            ),
            acordes = listOf("A", "D", "E7", "E", "B7"),
            ritmo = "joropo",
        ),

        // 7. ------------------------------------------------------------
        Leccion(
            titulo = "7 · El joropo",
            resumen = "El golpe llanero: rápido, en tres, con el apagado.",
            parrafos = listOf(
                "El joropo se cuenta en tres, pero se siente a la vez en dos (6/8): esa ambigüedad, la hemiola, es la que hace que el arpa, el cuatro y las maracas suenen \"redondo\".",
                "Empieza el patrón de la pestaña Ritmo a 100 bpm. Cuando salga parejo, súbelo de 10 en 10. A 170 o más ya es joropo de verdad.",
                "Las progresiones típicas son el pasaje (I – V7) y el \"por derecho\" (I – IV – I – V7).",
            ),
            acordes = listOf("D", "A7", "G"),
            ritmo = "joropo",
        ),

        // 8. ------------------------------------------------------------
        Leccion(
            titulo = "8 · Leer diagramas y tablaturas",
            resumen = "Lo que significa cada punto, número y símbolo.",
            parrafos = listOf(
                "En el diagrama las líneas verticales son las cuerdas y las horizontales los trastes. La línea gruesa de arriba es la cejuela; si no aparece, el número de la izquierda dice en qué traste empieza el dibujo.",
                "○ arriba de una cuerda: se toca al aire. ✕: no se toca (se apaga con un dedo). El número dentro del punto es el dedo: 1 índice, 2 medio, 3 anular, 4 meñique. Una barra larga es una cejilla: un solo dedo pisa varias cuerdas.",
                "Los puntos rosados marcan la tónica del acorde. Puedes cambiar los números por los nombres de las notas o por los grados (1, 3, 5, b7…) para entender cómo está construido.",
                "La cifra compacta (\"0003\") lista los trastes de la 4.ª a la 1.ª; así se escriben en muchos cancioneros.",
                "En la tablatura (el diapasón horizontal de Escalas) la línea de arriba es la 1.ª cuerda y los números son trastes.",
            ),
        ),

        // 9. ------------------------------------------------------------
        Leccion(
            titulo = "9 · Capo y transposición",
            resumen = "Cambiar de tono sin aprender formas nuevas.",
            parrafos = listOf(
                "El capo es una cejilla mecánica: al ponerlo en el traste 2, las cuerdas al aire suben un tono y la forma de Re suena como Mi.",
                "En Ajustes (o en una canción) indica en qué traste está el capo. La app sigue mostrando los nombres reales de los acordes, pero dibuja las formas contadas desde el capo.",
                "Las canciones te sugieren un capo cuando con él los acordes caen en formas más fáciles.",
            ),
        ),

        // 10. -----------------------------------------------------------
        Leccion(
            titulo = "10 · Acordes con color: séptimas y novenas",
            resumen = "El sonido de la onda nueva y el vals de concierto.",
            parrafos = listOf(
                "La séptima mayor (maj7) suena soñadora; la menor séptima (m7), suave; la dominante (7), con ganas de resolver.",
                "La novena agrega brillo encima: en el cuatro, con solo cuatro cuerdas, casi siempre se omite la quinta (y a veces la tónica) para que quepa todo. La app lo hace sola y te muestra los grados.",
                "Prueba la progresión ii – V – I en Ritmo: Mi m7 – La7 – Re maj7.",
            ),
            acordes = listOf("Dmaj7", "Em7", "A7", "Bm7", "A9"),
            ritmo = "onda_nueva",
        ),
    )
}
