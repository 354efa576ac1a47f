/*
 * Replicator contract plus helpers that turn a ReplicationRecord into bytes and back. encode
 * writes a short version tag and then the record's writeExternal output through Java object
 * streams. decode reads the tag back and accepts only version 1.
 */
package com.meltatia.replication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public interface Replicator {

	String getNamespace();

	/**
	 * adds a detached event to the replicator.
	 * 
	 * @param fqcn
	 *            java type as a string
	 * @param eventAsByteArray
	 *            event data as a byte array
	 */
	void addDetachedEvent(String fqcn, byte[] eventAsByteArray);

	/*
	 * internal impl
	 */
	abstract class Utils {
		public static byte[] encode(ReplicationRecord e) throws IOException {
			try ( ByteArrayOutputStream baos = new ByteArrayOutputStream(); ObjectOutputStream io = new ObjectOutputStream( baos )) {
				// This tag must match a case in decode, or encoded records cannot be read back.
				io.writeShort( 1 );
				e.writeExternal( io );
				// Flushing pushes buffered object-stream data into baos before its bytes are
				// copied.
				io.flush();
				return baos.toByteArray();
			}
		}

		public static ReplicationRecord decode(byte[] data) throws IOException, ClassNotFoundException {
			try ( ByteArrayInputStream bais = new ByteArrayInputStream( data ); ObjectInputStream io = new ObjectInputStream( bais )) {
				short version = io.readShort();
				switch ( version ) {
					case 1:
						ReplicationRecord decoded = new ReplicationRecord();
						decoded.readExternal( io );
						return decoded;
					default:
						// Any other tag fails here, before any record fields are read.
						throw new IOException( "unknown version " + version );
				}
			}
		}

		private Utils() {
		}
	}
}
