/*
 * Gson target for one gateway frame: a header map and a raw JSON payload. The accessors read the
 * message name, sequence id and subdomain from header entries. They parse the payload as a
 * `MatrixError` to get its error code or the whole error.
 */
package galbetia.matrix.app;

import galbetia.matrix.MatrixError;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;

class SocketMessage {

	private Map<String, Object> header;

	private JsonElement payload;

	private transient MatrixError error;

	SocketMessage() {
		header = new HashMap<>();
	}

	String getName() {
		return header.get("X-Zc-Msg-Name").toString();
	}

	/**
	 * Gson reads JSON numbers in an `Object` map as `Double`, so an id of 5 arrives as 5.0 and
	 * returns 5. A missing id gives -1, which no sent frame uses because ids start at 0.
	 */
	int getSeqId() {
		Object seqId = header.get("X-Zc-Seq-Id");
		if (seqId instanceof Integer) {
			return ((Long) seqId).intValue();
		} else if (seqId instanceof Long) {
			return ((Long) seqId).intValue();
		} else if (seqId instanceof Double) {
			return ((Double) seqId).intValue();
		} else if (seqId instanceof Float) {
			return ((Double) seqId).intValue();
		}
		return -1;
	}

	String getSubDomain() {
		// Returns null when the header has no subdomain entry.
		return header.containsKey("X-Zc-Sub-Domain") ? header.get("X-Zc-Sub-Domain").toString() : null;
	}

	int getErrCode() {
		// Parses the whole payload as a `MatrixError` on each call and returns only its code.
		return new Gson().fromJson(payload.toString(), MatrixError.class).getErrorCode();
	}

	MatrixError getError() {
		return new Gson().fromJson(payload.toString(), MatrixError.class);
	}

	String getPayload() {
		return payload.toString();
	}
}
