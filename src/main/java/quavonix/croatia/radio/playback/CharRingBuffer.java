/*
 * Fixed-capacity circular buffer of chars that can be added to at either end and, once full,
 * overwrites instead of growing. When full, addLast drops the oldest char and addFirst drops the
 * newest. Positions are computed as (head + offset) & mask, which relies on the capacity always
 * being a power of two. endsWith and endsWithChars test whether the most recent chars match a
 * pattern, and toString unrolls the ring in logical order.
 */
package quavonix.croatia.radio.playback;

import java.util.NoSuchElementException;

public final class CharRingBuffer {
	final char[] buffer;
	int head;
	int mask;
	int size;

	public CharRingBuffer(int minCapacity) {
		int capacity = minCapacity;

		// round up to the next power of two, at least 4
		if (capacity < 4) {
			capacity = 4;
		} else {
			// Subtracting one first keeps an exact power of two unchanged: 5 -> 4 -> 7 after the
			// shifts -> 8, while 8 -> 7 -> 7 -> 8.
			capacity -= 1;
			capacity |= capacity >>> 1;
			capacity |= capacity >>> 2;
			capacity |= capacity >>> 4;
			capacity |= capacity >>> 8;
			capacity |= capacity >>> 16;
			capacity += 1;
		}

		this.buffer = new char[capacity];
		this.mask = this.buffer.length - 1;
	}

	public final int remainingCapacity() {
		return this.buffer.length - this.size;
	}

	public final void addFirst(char obj) {
		this.buffer[(this.head = this.head - 1 & this.mask)] = obj;

		// When the buffer is full, the slot before head holds the last element, so that element is
		// overwritten and size stays at capacity.
		if (this.size != this.buffer.length) {
			this.size += 1;
		}
	}

	public final boolean endsWith(CharSequence seq) {
		boolean result = false;

		if (this.size >= seq.length()) {
			final int n = seq.length();
			final int i = this.head;
			// q is where the last seq.length chars start; with "abcde" stored and seq "de", q =
			// head + 3.
			int q = i + this.size - seq.length();

			for (int j = 0; j < n; j += 1) {
				if (this.buffer[(q + j & this.mask)] != seq.charAt(j)) {
					return result;
				}
			}
			return true;
		}

		return result;
	}

	public final boolean endsWithChars(char[] seq) {
		boolean result = false;

		if (this.size >= seq.length) {
			final int n = seq.length;
			final int i = this.head;
			int q = i + this.size - seq.length;

			for (int j = 0; j < n; j += 1) {
				if (this.buffer[(q + j & this.mask)] != seq[j]) {
					return result;
				}
			}
			return true;
		}

		return result;
	}

	public final char removeFirst() {
		if (this.size == 0) {
			throw new NoSuchElementException();
		}

		final char result = this.buffer[this.head];

		this.head = (this.head + 1 & this.mask);
		this.size -= 1;

		return result;
	}

	public final boolean addLast(char obj) {
		final int z = this.head + this.size & this.mask;

		this.buffer[z] = obj;
		// When the buffer is full, z equals head, so the oldest char was just overwritten and head
		// moves past it.
		if (this.size == this.buffer.length) {
			this.head = (this.head + 1 & this.mask);
		} else {
			this.size += 1;
		}

		return true;
	}

	public final char peekFirst() {
		// Returns '\0' on an empty buffer instead of throwing like removeFirst, so an empty buffer
		// looks the same as a stored NUL.
		char result = '\0';

		if (this.size != 0) {
			result = this.buffer[this.head];
		}

		return result;
	}

	public final char peekLast() {
		char result = '\0';

		if (this.size != 0) {
			result = this.buffer[(this.head + this.size - 1 & this.mask)];
		}

		return result;
	}

	@Override
	public final String toString() {
		final char[] result = new char[this.size];

		if (this.size > 0) {
			final int e = this.head + this.size & this.mask;

			if (this.head < e) {
				System.arraycopy(this.buffer, this.head, result, 0, this.size);
			} else if (this.head == 0) {
				System.arraycopy(this.buffer, 0, result, 0, this.size);
			} else if (this.head >= e) {
				final int s = this.buffer.length - this.head;

				System.arraycopy(this.buffer, this.head, result, 0, s);
				System.arraycopy(this.buffer, 0, result, s, e);
			}
		}
		return new String(result);
	}
}
