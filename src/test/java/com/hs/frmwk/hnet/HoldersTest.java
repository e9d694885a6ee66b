/*
 * Checks that each HNetMarshal holder type survives a marshal and unmarshal trip through
 * MarshalUtils, with every assertion going through roundTrip. roundTrip compares the length a
 * holder announces with the bytes it actually produces, so a wrong getByteLength fails before any
 * value is compared. The receiving holder is built with the same settings as the sender: the same
 * flag, the same fixed length, or an element factory for lists. The second test covers fixed
 * lengths that cut longer values, and values that were read back being marshalled a second time.
 */
package com.hs.frmwk.hnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hs.frmwk.hnet.store.InMemoryFile;
import com.hs.frmwk.hnet.util.MarshalUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class HoldersTest {

	/** Marshals sent, checks its announced length, and unmarshals the bytes into received. */
	static <T extends HNetMarshal> T roundTrip(HNetMarshal sent, T received) {
		int announced = sent.getByteLength();
		byte[] bytes = MarshalUtils.toByteArray(sent);
		// The holder's own text is the failure message, so a length mismatch names the holder that
		// caused it.
		assertEquals(sent.toString(), announced, bytes.length);
		// The received holder fills itself from the bytes. Returning it typed as T lets callers
		// read its value without a cast.
		MarshalUtils.fromByteArray(received, bytes);
		return received;
	}

	@Test
	public void everyHolderRoundTripsThroughMarshalUtils() throws Exception {
		assertTrue(roundTrip(new BooleanHolder(true), new BooleanHolder()).getValue());
		assertEquals(-5, roundTrip(new ByteHolder((byte) -5), new ByteHolder()).getValue());
		assertEquals('\uac00', roundTrip(new CharHolder('\uac00'), new CharHolder()).getValue());
		assertEquals(-300, roundTrip(new ShortHolder((short) -300), new ShortHolder()).getValue());
		// The same flag is given to both sides here, as for LongHolder and StringHolder below; the
		// test never mixes a flagged sender with an unflagged receiver.
		assertEquals(-7, roundTrip(new IntHolder(-7, true), new IntHolder(true)).getValue());
		assertEquals(-5000000000L, roundTrip(new LongHolder(-5000000000L), new LongHolder()).getValue());
		assertEquals(-5000000000L, roundTrip(new LongHolder(-5000000000L, true), new LongHolder(true)).getValue());
		assertEquals(1234, roundTrip(new CommandIdHolder(1234), new CommandIdHolder()).getValue());
		assertEquals("hnet://a/b", roundTrip(new HNetUrl("hnet://a/b"), new HNetUrl()).getValue());
		assertEquals(3001, roundTrip(new ReturnCode(3001), new ReturnCode()).getValue());
		// The receiver starts at -1, so isSucceeded only passes if the received 0 replaced that
		// value.
		assertTrue(roundTrip(new ReturnCode(0), new ReturnCode(-1)).isSucceeded());

		assertEquals("text", roundTrip(new StringHolder("text"), new StringHolder()).getValue());
		assertEquals("c", roundTrip(new StringHolder("c", true), new StringHolder(true)).getValue());
		// "fixed" is five characters in a fixed length of 8, and the value read back must be
		// "fixed" again rather than eight characters long.
		assertEquals("fixed", roundTrip(new StringHolder("fixed", 8), new StringHolder(8)).getValue());
		// a buffer's capacity above its length is the fixed length
		StringBuffer sb = new StringBuffer(16).append("buffered");
		// The buffer has capacity 16 and length 8 ("buffered"), so the sender uses a fixed length
		// of 16 and the receiver is built with 16 to match.
		assertEquals("buffered", roundTrip(new StringHolder(sb), new StringHolder(16)).getValue());

		byte[] bytes = {1, 2, 3, 4};
		assertArrayEquals(bytes, roundTrip(new ByteArrayHolder(bytes), new ByteArrayHolder()).getValue());
		// The fixed length 4 equals the array's length, so nothing is cut.
		assertArrayEquals(bytes, roundTrip(new ByteArrayHolder(bytes, 4), new ByteArrayHolder(4)).getValue());

		Map<String, Integer> map = new HashMap<String, Integer>();
		map.put("k", 1);
		ObjectHolder objectHolder = new ObjectHolder(map);
		assertEquals(map, roundTrip(objectHolder, new ObjectHolder()).getValue());
		// An InMemoryFile built from the holder must give exactly the bytes MarshalUtils produces
		// for it.
		assertArrayEquals(MarshalUtils.toByteArray(objectHolder), new InMemoryFile(objectHolder).toByteArray());

		Prop prop = new Prop();
		prop.set("name", "a");
		// Setting "name" a second time replaces "a", so only "doc.bin" travels.
		prop.set("name", "doc.bin");
		prop.set("length", "10");
		Prop propBack = roundTrip(prop, new Prop());
		assertEquals("doc.bin", propBack.get("name"));
		// getInt parses the stored text "10" into the number 10.
		assertEquals(10, propBack.getInt("length"));
		prop.clear();
		// After clear the key is missing, and getInt on the received Prop gives 0 for it.
		assertEquals(0, roundTrip(prop, new Prop()).getInt("length"));

		// built from a collection, each item once; addAll at an index inserts there
		HNetMarshalArrayList list = new HNetMarshalArrayList(Arrays.asList(new IntHolder(1), new IntHolder(3)));
		list.addAll(1, Arrays.asList(new IntHolder(2)));
		HNetMarshalArrayList listBack = roundTrip(list,
				new HNetMarshalArrayList(new DefaultHNetMarshalFactory(IntHolder.class)));
		assertEquals(3, listBack.size());
		for (int i = 0; i < 3; i++) {
			// Reading back 1, 2, 3 in order confirms that addAll inserted 2 at index 1, between 1
			// and 3.
			assertEquals(i + 1, ((IntHolder) listBack.get(i)).getValue());
		}

		File[] files = new File[3];
		for (int i = 0; i < 3; i++) {
			files[i] = File.createTempFile("item", ".bin");
			files[i].deleteOnExit();
			// Each file holds two bytes equal to its index, so contents differ and a swapped order
			// fails the comparison at the end.
			Files.write(files[i].toPath(), new byte[] {(byte) i, (byte) i});
		}
		HNetFileArrayList fileList = new HNetFileArrayList(Arrays.asList(new HNetFile(files[0]), new HNetFile(files[2])));
		fileList.addAll(1, Arrays.asList(new HNetFile(files[1])));
		HNetFileArrayList fileListBack = roundTrip(fileList,
				new HNetFileArrayList(new DefaultHNetMarshalFactory(HNetFile.class)));
		assertEquals(3, fileListBack.size());
		for (int i = 0; i < 3; i++) {
			File got = ((HNetFile) fileListBack.get(i)).getFile();
			// The received file is a separate file from the sent one, so it is also marked for
			// deletion.
			got.deleteOnExit();
			assertArrayEquals(Files.readAllBytes(files[i].toPath()), Files.readAllBytes(got.toPath()));
		}
	}

	@Test
	public void fixedLengthsCutTheValueAndReceivedValuesAnnounceTheirLength() throws Exception {
		// "toolong" is cut to its first four characters, "tool".
		assertEquals("tool", roundTrip(new StringHolder("toolong", 4), new StringHolder(4)).getValue());
		// Six bytes in a fixed length of 4 keep only the first four.
		assertArrayEquals(new byte[] {1, 2, 3, 4},
				roundTrip(new ByteArrayHolder(new byte[] {1, 2, 3, 4, 5, 6}, 4), new ByteArrayHolder(4)).getValue());

		Prop prop = new Prop();
		prop.set("name", "doc.bin");
		// The Prop that was read back is marshalled again. The inner roundTrip's length check
		// therefore also covers a received value's announced length.
		assertEquals("doc.bin", roundTrip(roundTrip(prop, new Prop()), new Prop()).get("name"));
	}
}
