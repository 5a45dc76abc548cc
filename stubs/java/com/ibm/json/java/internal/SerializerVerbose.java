/*
 * Stand-in (stubs/): the indenting JSON writer that the published com.ibm.json.java API jar calls
 * but does not hold (serialize(writer, true)).
 */
package com.ibm.json.java.internal;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes JSON with each entry on its own line, indented by its depth.
 */
public class SerializerVerbose extends Serializer {

	public SerializerVerbose(Writer writer) {
		super(writer);
	}

	private void indent(int level) throws IOException {
		writer.write('\n');
		for (int i = 0; i < level; i++) {
			writer.write("   ");
		}
	}

	@Override
	protected void newEntry() throws IOException {
		indent(depth);
	}

	@Override
	protected void endEntries() throws IOException {
		indent(depth);
	}
}
