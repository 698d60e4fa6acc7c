package com.nortevo.arglass.driver.goovis.g3family

/** The Goovis G3-family models that [GoovisOptics] knows. */
enum class GoovisModelKind { G3, G3X, G3XP, A1 }
