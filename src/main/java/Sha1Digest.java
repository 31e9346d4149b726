/**
 * Computes a SHA-1 digest incrementally. Bytes fed through update or updateByte fill a 64-byte
 * block held as sixteen ints in schedule, and each full block runs processBlock, which adds 80
 * rounds of mixing into the five chaining words in state. reset must be called before the first
 * byte, because the constructor leaves state at zero, and again before each new message. finish
 * pads the message, stores the 20-byte result in digest and sets finished; getHexDigest then
 * renders digest as 40 lowercase hex characters.
 */
public final class Sha1Digest {
  private int[] state;
  /**
   * Counts bits, not bytes: updateByte adds 8 per byte.
   */
  private long byteCount;

  private int[] schedule;

  /**
   * Byte position within the current 64-byte block; the block is processed when it reaches 64.
   */
  private int bufferOffset = 0;

  public boolean finished = false;
  public byte[] digest;

  public Sha1Digest()
  {
    state = new int[5];
    byteCount = 0L;
    if (schedule == null) {
      schedule = new int[16];
    }

    digest = new byte[20];
    finished = false;
  }

  public synchronized void update(byte[] data, int offset, int length) {
    for (int i = 0; i < length; i++) {
      updateByte( data[i + offset] );
    }
  }

  public synchronized void update(byte[] data) {
    update( data, 0, data.length );
  }

  /**
   * Working copies of the five chaining words, reused for every block. The rounds rotate the
   * registers' roles by passing different index orders instead of moving values.
   */
  int[] W = new int[5];

  final int rotateLeft(int value, int bits) {
    return value << bits | value >>> 32 - bits;
  }

  /**
   * Byte-swaps word w in place. updateByte packs bytes little-endian, and the first 16 rounds need
   * big-endian message words. Example: 0x44332211 becomes 0x11223344.
   */
  final int expandWord(int w) {
    schedule[w] = rotateLeft(schedule[w], 24) & 0xFF00FF00 | rotateLeft(schedule[w], 8) & 0xFF00FF;
    return schedule[w];
  }

  /**
   * Computes the schedule for rounds 16 to 79 in a 16-word ring. Indexes w+13, w+8 and w+2 mod 16
   * are w-3, w-8 and w-14, and the result overwrites w-16. Example: w=16 reads slots 13, 8, 2 and
   * 0 and writes slot 0.
   */
  final int expandWordInPlace(int w) {
    schedule[(w & 0xF)] = rotateLeft(schedule[(w + 13 & 0xF)] ^ schedule[(w + 8 & 0xF)] ^ schedule[(w + 2 & 0xF)] ^ schedule[(w & 0xF)], 1);

    return schedule[(w & 0xF)];
  }

  /**
   * The choice function (b&(c^d))^d takes each bit from c where b is 1 and from d where b is 0.
   */
  final void roundCh(int[] w, int a, int b, int c, int d, int e, int i) {
    w[e] += ((w[b] & (w[c] ^ w[d]) ^ w[d]) + expandWord(i) + 0x5A827999 + rotateLeft(w[a], 5));
    w[b] = rotateLeft(w[b], 30);
  }

  final void roundChSchedule(int[] w, int a, int b, int c, int d, int e, int i) {
    w[e] += ((w[b] & (w[c] ^ w[d]) ^ w[d]) + expandWordInPlace(i) + 0x5A827999 + rotateLeft(w[a], 5));
    w[b] = rotateLeft(w[b], 30);
  }

  final void roundParity(int[] w, int a, int b, int c, int d, int e, int i) {
    w[e] += ((w[b] ^ w[c] ^ w[d]) + expandWordInPlace(i) + 0x6ED9EBA1 + rotateLeft(w[a], 5));
    w[b] = rotateLeft(w[b], 30);
  }

  /**
   * Takes the majority value of each bit across b, c and d.
   */
  final void roundMajority(int[] w, int a, int b, int c, int d, int e, int i) {
    w[e] += ((w[b] & w[c] | w[b] & w[d] | w[c] & w[d]) + expandWordInPlace(i) + 0x8F1BBCDC + rotateLeft(w[a], 5));

    w[b] = rotateLeft(w[b], 30);
  }

  final void roundParityLast(int[] w, int a, int b, int c, int d, int e, int i) {
    w[e] += ((w[b] ^ w[c] ^ w[d]) + expandWordInPlace(i) + 0xCA62C1D6 + rotateLeft(w[a], 5));
    w[b] = rotateLeft(w[b], 30);
  }

  /**
   * Each round adds into one register and rotates another by 30. Every call shifts the index list
   * by one, so after five rounds each register is back in its starting role.
   */
  void processBlock() {
    W[0] = state[0];
    W[1] = state[1];
    W[2] = state[2];
    W[3] = state[3];
    W[4] = state[4];

    roundCh(W, 0, 1, 2, 3, 4, 0);
    roundCh(W, 4, 0, 1, 2, 3, 1);
    roundCh(W, 3, 4, 0, 1, 2, 2);
    roundCh(W, 2, 3, 4, 0, 1, 3);
    roundCh(W, 1, 2, 3, 4, 0, 4);
    roundCh(W, 0, 1, 2, 3, 4, 5);
    roundCh(W, 4, 0, 1, 2, 3, 6);
    roundCh(W, 3, 4, 0, 1, 2, 7);
    roundCh(W, 2, 3, 4, 0, 1, 8);
    roundCh(W, 1, 2, 3, 4, 0, 9);
    roundCh(W, 0, 1, 2, 3, 4, 10);
    roundCh(W, 4, 0, 1, 2, 3, 11);
    roundCh(W, 3, 4, 0, 1, 2, 12);
    roundCh(W, 2, 3, 4, 0, 1, 13);
    roundCh(W, 1, 2, 3, 4, 0, 14);
    roundCh(W, 0, 1, 2, 3, 4, 15);
    roundChSchedule(W, 4, 0, 1, 2, 3, 16);
    roundChSchedule(W, 3, 4, 0, 1, 2, 17);
    roundChSchedule(W, 2, 3, 4, 0, 1, 18);
    roundChSchedule(W, 1, 2, 3, 4, 0, 19);
    roundParity(W, 0, 1, 2, 3, 4, 20);
    roundParity(W, 4, 0, 1, 2, 3, 21);
    roundParity(W, 3, 4, 0, 1, 2, 22);
    roundParity(W, 2, 3, 4, 0, 1, 23);
    roundParity(W, 1, 2, 3, 4, 0, 24);
    roundParity(W, 0, 1, 2, 3, 4, 25);
    roundParity(W, 4, 0, 1, 2, 3, 26);
    roundParity(W, 3, 4, 0, 1, 2, 27);
    roundParity(W, 2, 3, 4, 0, 1, 28);
    roundParity(W, 1, 2, 3, 4, 0, 29);
    roundParity(W, 0, 1, 2, 3, 4, 30);
    roundParity(W, 4, 0, 1, 2, 3, 31);
    roundParity(W, 3, 4, 0, 1, 2, 32);
    roundParity(W, 2, 3, 4, 0, 1, 33);
    roundParity(W, 1, 2, 3, 4, 0, 34);
    roundParity(W, 0, 1, 2, 3, 4, 35);
    roundParity(W, 4, 0, 1, 2, 3, 36);
    roundParity(W, 3, 4, 0, 1, 2, 37);
    roundParity(W, 2, 3, 4, 0, 1, 38);
    roundParity(W, 1, 2, 3, 4, 0, 39);
    roundMajority(W, 0, 1, 2, 3, 4, 40);
    roundMajority(W, 4, 0, 1, 2, 3, 41);
    roundMajority(W, 3, 4, 0, 1, 2, 42);
    roundMajority(W, 2, 3, 4, 0, 1, 43);
    roundMajority(W, 1, 2, 3, 4, 0, 44);
    roundMajority(W, 0, 1, 2, 3, 4, 45);
    roundMajority(W, 4, 0, 1, 2, 3, 46);
    roundMajority(W, 3, 4, 0, 1, 2, 47);
    roundMajority(W, 2, 3, 4, 0, 1, 48);
    roundMajority(W, 1, 2, 3, 4, 0, 49);
    roundMajority(W, 0, 1, 2, 3, 4, 50);
    roundMajority(W, 4, 0, 1, 2, 3, 51);
    roundMajority(W, 3, 4, 0, 1, 2, 52);
    roundMajority(W, 2, 3, 4, 0, 1, 53);
    roundMajority(W, 1, 2, 3, 4, 0, 54);
    roundMajority(W, 0, 1, 2, 3, 4, 55);
    roundMajority(W, 4, 0, 1, 2, 3, 56);
    roundMajority(W, 3, 4, 0, 1, 2, 57);
    roundMajority(W, 2, 3, 4, 0, 1, 58);
    roundMajority(W, 1, 2, 3, 4, 0, 59);
    roundParityLast(W, 0, 1, 2, 3, 4, 60);
    roundParityLast(W, 4, 0, 1, 2, 3, 61);
    roundParityLast(W, 3, 4, 0, 1, 2, 62);
    roundParityLast(W, 2, 3, 4, 0, 1, 63);
    roundParityLast(W, 1, 2, 3, 4, 0, 64);
    roundParityLast(W, 0, 1, 2, 3, 4, 65);
    roundParityLast(W, 4, 0, 1, 2, 3, 66);
    roundParityLast(W, 3, 4, 0, 1, 2, 67);
    roundParityLast(W, 2, 3, 4, 0, 1, 68);
    roundParityLast(W, 1, 2, 3, 4, 0, 69);
    roundParityLast(W, 0, 1, 2, 3, 4, 70);
    roundParityLast(W, 4, 0, 1, 2, 3, 71);
    roundParityLast(W, 3, 4, 0, 1, 2, 72);
    roundParityLast(W, 2, 3, 4, 0, 1, 73);
    roundParityLast(W, 1, 2, 3, 4, 0, 74);
    roundParityLast(W, 0, 1, 2, 3, 4, 75);
    roundParityLast(W, 4, 0, 1, 2, 3, 76);
    roundParityLast(W, 3, 4, 0, 1, 2, 77);
    roundParityLast(W, 2, 3, 4, 0, 1, 78);
    roundParityLast(W, 1, 2, 3, 4, 0, 79);

    // The block's result is added into state modulo 2^32 through int overflow.
    state[0] += W[0];
    state[1] += W[1];
    state[2] += W[2];
    state[3] += W[3];
    state[4] += W[4];
  }

  public void reset() {
    // These are the standard SHA-1 initial chaining values. The count and block position are also
    // cleared so the object can hash a new message.
    state[0] = 0x67452301;
    state[1] = 0xEFCDAB89;
    state[2] = 0x98BADCFE;
    state[3] = 0x10325476;
    state[4] = 0xC3D2E1F0;

    byteCount = 0L;
    digest = new byte[20];
    finished = false;
    bufferOffset = 0;
  }

  public synchronized void updateByte(byte b) {
    // Byte n of a word sits at bits 8*(n mod 4); for example, offset 5 writes bits 8 to 15 of
    // schedule[1].
    int shift = 8 * (bufferOffset & 0x3);

    byteCount += 8L;

    // The slot is cleared before the byte is OR-ed in, because schedule still holds words from the
    // previous block.
    schedule[(bufferOffset >> 2)] &= (255 << shift ^ 0xFFFFFFFF);
    schedule[(bufferOffset >> 2)] |= (b & 0xFF) << shift;

    bufferOffset += 1;
    if (bufferOffset == 64) {
      processBlock();

      bufferOffset = 0;
    }
  }

  public void finish() {
    // The length is captured first because the padding bytes below also go through updateByte and
    // raise byteCount.
    byte[] lengthBytes = new byte[8];

    // Message length in bits, big-endian.
    for (int i = 0; i < lengthBytes.length; i++) {
      lengthBytes[i] = ((byte) (byteCount >>> 64 - 8 * (i + 1) & 0xFF));
    }

    // 0x80 ends the message, and zeros follow until 56 bytes of the block are used, leaving 8 for
    // the length. If 56 or more were already used, the zeros run past 64, which processes that
    // block, and continue into a new one.
    updateByte( (byte) -128 );

    while (bufferOffset != 56)
      updateByte( (byte) 0 );

    update( lengthBytes );

    // Each state word is written most significant byte first.
    for (int i = 0; i < 20; i++) {
      digest[i] = ((byte) (state[(i >> 2)] >> 8 * (3 - (i & 0x3)) & 0xFF));
    }

    finished = true;
  }

  public String getHexDigest() {
    StringBuffer buf = new StringBuffer();

    for (int i = 0; i < 20; i++) {
      // Masking after the shift drops the sign extension of a negative byte; for example, 0xAB
      // gives 'a' then 'b'.
      char high = (char)(digest[i] >>> 4 & 0xF);
      char low = (char)(digest[i] & 0xF);

      high = (char)(high > 9 ? 'a' + (high - 10) : high + '0');
      low = (char)(low > 9 ? 'a' + (low - 10) : low + '0');

      buf.append(high);
      buf.append(low);
    }

    return buf.toString();
  }
}
