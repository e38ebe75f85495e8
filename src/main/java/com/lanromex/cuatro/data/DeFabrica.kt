/*
 * Holds the built-in songbook as one read-only list of raw ChordPro texts; nothing here parses
 * them. Each entry opens with title, artist, key, tempo and rhythm directives. It may add comment
 * lines and start_of_chorus/end_of_chorus blocks, and it places chord names in square brackets
 * just before the syllable where the chord changes. The numbered studies instead write one
 * bracketed chord per bar between vertical bars. Cancionero lists these after the user's own files
 * and refuses to delete them, and it stores edits of them under a new name.
 */
package com.lanromex.cuatro.data

/**
 * Canciones de fábrica en formato ChordPro, incluidas con la aplicación.
 */
object DeFabrica {

    /**
     * Position in this list acts as identity. Cancionero.todas turns index i into the id
     * "fabrica_i", so the first song is fabrica_0, and inserting, removing or reordering entries
     * shifts the id of every later one. Saving under a fabrica_ id writes a new file named "c"
     * plus the current time in milliseconds, which leaves this text untouched. The strings are raw
     * literals without trimIndent, so every continuation line must start at column zero, or the
     * added spaces become part of the song. Each opening brace follows the quotes directly, so no
     * text starts with a blank line.
     */
    val CANCIONES = listOf(
        // Alma llanera (Pedro Elías Gutiérrez · Rafael Bolívar Coronado)
        """{title: Alma llanera}
{artist: Pedro Elías Gutiérrez · Rafael Bolívar Coronado}
{key: D}
{tempo: 180}
{rhythm: joropo}
{comment: Joropo en Re. Cifrado de referencia: hay muchas versiones.}
{comment: Intro}
[D] [D] [A7] [A7] [D] [D]

[D]Yo nací en esta ribera del A[A7]rauca vibrador,
soy hermano de la espuma, de las garzas, de las [D]rosas
y del sol, y del sol.

[D7]Me arrulló la viva diana de la brisa en el pal[G]mar,
y por [A7]eso tengo el alma como el alma primo[D]rosa
del cris[A7]tal, del cris[D]tal.

{start_of_chorus}
[D]Amo, lloro, canto, sueño
con claveles de pa[A7]sión, con claveles de pa[D]sión,
para ornar las rubias [D7]crines
del potro de mi a[G]ma[A7]dor.[D]
{end_of_chorus}

[D]Yo nací en esta ribera del A[A7]rauca vibrador,
soy hermano de la espuma, de las garzas, de las [D]rosas
y del [A7]sol, y del [D]sol.""",

        // Cumpleaños feliz — la primera que se aprende en toda fiesta
        """{title: Cumpleaños feliz}
{artist: Tradicional}
{key: D}
{tempo: 120}
{rhythm: vals}
{comment: Vals en Re. La primera que se aprende en toda fiesta.}
Cum[D]pleaños feliz, te dese[A7]amos a ti,
cumple[A7]años, querido amigo, que los [D]cum[D7]plas fe[G]liz.
[D]Que los cumplas fe[A7]liz.[D]""",

        // Cielito lindo (1882, Quirino Mendoza y Cortés)
        """{title: Cielito lindo}
{artist: Quirino Mendoza y Cortés (1882)}
{key: D}
{tempo: 140}
{rhythm: vals}
{comment: Vals en Re: tres acordes y el estribillo que todo el mundo canta.}
De la [D]Sierra Morena, cielito lindo, vienen ba[A7]jando
un par de ojitos negros, cielito lindo, de contra[D]bando.

Ese lu[D]nar que tienes, cielito lindo, junto a la [A7]boca,
no se lo des a nadie, cielito lindo, que a mí me [D]toca.

{start_of_chorus}
[D7]Ay, ay, ay, ay, [G]canta y no llores,
porque can[A7]tando se alegran, cielito lindo, los cora[D]zones.
{end_of_chorus}""",

        // La bamba — tradicional (son jarocho)
        """{title: La bamba}
{artist: Tradicional (son jarocho)}
{key: D}
{tempo: 140}
{rhythm: balada}
{comment: La misma vuelta toda la canción: Re – Sol – La7, un tiempo cada uno.}
Para bai[D]lar la [G]bamba, [A7]
para bai[D]lar la [G]bamba se nece[A7]sita
una [D]poca de [G]gracia, [A7]
una [D]poca de [G]gracia pa' mí, pa' [A7]ti,
y a[D]rriba y a[G]rriba, [A7]
y a[D]rriba y a[G]rriba, por ti se[A7]ré,
por [D]ti se[G]ré, por ti se[A7]ré.

Yo no soy [D]mari[G]nero, [A7]
yo no soy [D]mari[G]nero, soy capi[A7]tán,
soy capi[D]tán, soy capi[G]tán. [A7]

{start_of_chorus}
[D]Bamba, [G]bamba, [A7]
[D]bamba, [G]bamba, [A7]
{end_of_chorus}""",

        // De colores — tradicional
        """{title: De colores}
{artist: Tradicional}
{key: D}
{tempo: 110}
{rhythm: vals}
{comment: Casi toda en Re y La7: ideal para el primer cambio de acorde.}
De [D]colores, de colores se visten los campos en la prima[A7]vera,
de colores, de colores son los pajaritos que vienen de a[D]fuera,
de [D7]colores, de colores es el arco iris que vemos lu[G]cir,
y por [A7]eso los grandes amores de muchos co[D]lores me gustan a mí,
y por [A7]eso los grandes amores de muchos co[D]lores me gustan a mí.""",

        // Las mañanitas — tradicional mexicana
        """{title: Las mañanitas}
{artist: Tradicional mexicana}
{key: D}
{tempo: 110}
{rhythm: vals}
Estas [D]son las mañanitas que cantaba el rey Da[A7]vid,
hoy por ser día de tu santo te las cantamos a [D]ti.
[D7]Despierta, mi bien, des[G]pierta, mira que ya amane[D]ció,
ya los pajaritos cantan, la [A7]luna ya se me[D]tió.""",

        // Arroz con leche — tradicional infantil
        """{title: Arroz con leche}
{artist: Tradicional infantil}
{key: D}
{tempo: 100}
{rhythm: aguinaldo}
{comment: Dos acordes. Para practicar el 6/8 sin pensar en la mano izquierda.}
Arroz con [D]leche, me quiero ca[A7]sar
con una señorita de San Nico[D]lás,
que sepa co[D]ser, que sepa bor[A7]dar,
que sepa abrir la puerta para ir a ju[D]gar.""",

        // La cucaracha — tradicional
        """{title: La cucaracha}
{artist: Tradicional}
{key: D}
{tempo: 150}
{rhythm: balada}
La cucara[D]cha, la cucaracha, ya no puede cami[A7]nar,
porque no tiene, porque le faltan, las dos patitas de a[D]trás.
La cucara[D]cha, la cucaracha, ya no puede cami[A7]nar,
porque no tiene, porque le faltan, las dos patitas de a[D]trás.""",

        // Noche de paz — Franz X. Gruber (1818), versión tradicional en español
        """{title: Noche de paz}
{artist: Franz X. Gruber (1818) · tradicional en español}
{key: D}
{tempo: 90}
{rhythm: vals}
[D]Noche de paz, noche de amor,
[A7]todo duerme en [D]derredor.
[G]Entre los astros que esparcen su [D]luz,
[G]bella anunciando al niñito Je[D]sús,
[A7]brilla la estrella de [D]paz,
brilla la [A7]estrella de [D]paz.""",

        // Amazing Grace — John Newton (1779)
        """{title: Amazing Grace}
{artist: John Newton (1779) · tradicional}
{key: D}
{tempo: 90}
{rhythm: vals}
A[D]mazing grace, how [D7]sweet the [G]sound
that [D]saved a wretch like [A7]me.
I [D]once was lost, but [D7]now am [G]found,
was [D]blind, but [A7]now I [D]see.

'Twas [D]grace that taught my [D7]heart to [G]fear,
and [D]grace my fears re[A7]lieved;
how [D]precious did that [D7]grace ap[G]pear
the [D]hour I [A7]first be[D]lieved.""",

        // Oh! Susanna — Stephen Foster (1848)
        """{title: Oh! Susanna}
{artist: Stephen Foster (1848)}
{key: D}
{tempo: 120}
{rhythm: balada}
I [D]come from Alabama with my [A7]banjo on my knee,
I'm [D]going to Louisiana, my [A7]true love for to [D]see.
{start_of_chorus}
[G]Oh, Susanna, oh, [D]don't you cry for [A7]me,
for I [D]come from Alabama with my [A7]banjo on my [D]knee.
{end_of_chorus}""",

        // When the Saints Go Marching In — tradicional
        """{title: When the Saints Go Marching In}
{artist: Tradicional}
{key: D}
{tempo: 120}
{rhythm: balada}
Oh, when the [D]saints go marching in,
oh, when the saints go marching [A7]in,
oh, Lord, I [D]want to [D7]be in that [G]number,
when the [D]saints go [A7]marching [D]in.""",

        // Jingle Bells — James Lord Pierpont (1857)
        """{title: Jingle Bells}
{artist: James Lord Pierpont (1857)}
{key: D}
{tempo: 120}
{rhythm: balada}
[D]Jingle bells, jingle bells, jingle all the way,
[G]oh, what fun it [D]is to ride in a [E7]one-horse open [A7]sleigh, hey!
[D]Jingle bells, jingle bells, jingle all the way,
[G]oh, what fun it [D]is to ride in a [A7]one-horse open [D]sleigh.""",

        // ── Estudios: ejercicios numerados ──────────────

        // Estudio 1 — círculo I–IV–V7 en Re
        """{title: Estudio 1 — Círculo en Re}
{artist: Ejercicio}
{key: D}
{tempo: 150}
{rhythm: joropo}
{comment: El círculo armónico: I – IV – V7 – I. Un compás por acorde.}
{comment: Cuenta 1-2-3 y cambia en el 1 sin dejar de rasguear.}
| [D] | [G] | [A7] | [D] |
| [D] | [G] | [A7] | [D] |
{comment: Ahora con el relativo menor}
| [D] | [Bm] | [G] | [A7] |""",

        // Estudio 2 — pasaje en La
        """{title: Estudio 2 — Pasaje en La}
{artist: Ejercicio}
{key: A}
{tempo: 140}
{rhythm: pajarillo}
{comment: Tónica y dominante: dos compases cada uno.}
| [A] | [A] | [E7] | [E7] |
| [A] | [A] | [E7] | [A] |
{comment: Agregando el cuarto grado}
| [A] | [D] | [E7] | [A] |""",

        // Estudio 3 — vals menor
        """{title: Estudio 3 — Vals en Mi menor}
{artist: Ejercicio}
{key: Em}
{tempo: 110}
{rhythm: vals}
{comment: Menor: i – iv – V7 – i, y la vuelta por el relativo mayor.}
| [Em] | [Am] | [B7] | [Em] |
| [G] | [D7] | [G] | [B7] |
| [Em] | [Am] | [B7] | [Em] |""",

        // Estudio 4 — gaita en Si menor
        """{title: Estudio 4 — Gaita en Si menor}
{artist: Ejercicio}
{key: Bm}
{tempo: 110}
{rhythm: gaita}
{comment: La vuelta gaitera: i – iv – VII – III – V7.}
| [Bm] | [Em] | [A7] | [D] |
| [Bm] | [Em] | [F#7] | [Bm] |""",

        // Estudio 5 — merengue en barras de 5/8
        """{title: Estudio 5 — Merengue en Sol}
{artist: Ejercicio}
{key: G}
{tempo: 120}
{rhythm: merengue}
{comment: 5/8: cuenta UNO-dos-TRES-cua-tro.}
| [G] | [G] | [D7] | [D7] |
| [D7] | [D7] | [G] | [G] |
| [C] | [G] | [D7] | [G] |""",
    )
}
