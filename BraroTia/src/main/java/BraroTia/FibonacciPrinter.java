package BraroTia;

final class FibonacciPrinter extends Thread {
    public final void run() {

        // With testBlockSize 1000, interval is 100, so progress updates at counts 100, 200, up to
        // 1000.
        int interval = FPC.testBlockSize / 10;  //mostra il progresso 10 volte durante il calcolo

        int j = 1, k = 1, temp; // patrón de secuencia
        // scrivo i primi due numeri
        System.out.print(j + " " + k + " ");

        while (PiBench.getCount() < FPC.testBlockSize) {
            temp = j + k;
            j = k;
            k = temp;
            System.out.print("" + temp + " ");

            // Each printed term advances the shared count that ends the loop.
            PiBench.advance();

            if (PiBench.getCount() % interval == 0) {
                PiBench.gauge.setValue(PiBench.currentValue());
                PiBench.setMark(PiBench.getCount() + 3);
            }
        }

    }
}
