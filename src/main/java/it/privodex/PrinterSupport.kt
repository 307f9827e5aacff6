/*
 * Offers an empty init hook and three mutable integer codes under Printer.
 */
package it.privodex

class PrinterSupport {
    companion object {
        fun init(activity: MainActivity) {}
    }

    object Printer {
        var OTHER = 2
        var FAMOCO = 0
        var MOBIPRINT = 1
    }
}
