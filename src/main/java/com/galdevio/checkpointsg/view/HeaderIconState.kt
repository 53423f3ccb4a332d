/*
 * Declares four header icon states, in a normal and a reverse pair.
 */
package com.galdevio.checkpointsg.view

enum class HeaderIconState {
    IDLENORMAL, NORMAL, IDLEREVERSE, REVERSE
}
