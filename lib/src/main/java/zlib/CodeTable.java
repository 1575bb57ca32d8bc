/*
 * Bundles symbol and value arrays with a root bit count, a maximum symbol and a mask into one
 * immutable package-private holder.
 */
package zlib;

final class CodeTable {
    final short[] symbols;
    final int[] values;
    final int rootBits;
    final int maxSymbol;

    final int mask;

    CodeTable(final short[] symbols, final int[] values,
            final int rootBits,
            final int maxSymbol,
            final int mask) {
        this.symbols = symbols;
        this.values = values;
        this.rootBits = rootBits;
        this.mask = mask;
        this.maxSymbol = maxSymbol;
    }
}
