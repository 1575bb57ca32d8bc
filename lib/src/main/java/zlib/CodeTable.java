package zlib;

final class CodeTable {
    final short[] symbols;
    final int[] values;
    final int bitCount;
    final int offset;

    final int limit;

    CodeTable(final short[] _rev_symbols, final int[] _rev_values,
            final int _bitCount,
            final int _maxSymbol,
            final int _maxCodewordValue) {
        symbols = _rev_symbols;
        values = _rev_values;
        bitCount = _bitCount;
        limit = _maxCodewordValue;
        offset = _maxSymbol;
    }
}
