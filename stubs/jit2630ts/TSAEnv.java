package jit2630ts;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the vendor's crypto device: the device is replaced by software
 * digests and keys; this keeps which device ids are open.
 */
public class TSAEnv {

	static final Set<Integer> openIDs = ConcurrentHashMap.newKeySet();

	public static boolean initEnv(int[] IDs, Object[] params) {
		if (IDs == null || IDs.length == 0)
			return false;
		for (int id : IDs)
			openIDs.add(id);
		return true;
	}

	public static boolean finalEnv(int[] IDs, Object[] params) {
		boolean closed = true;
		for (int id : IDs)
			closed &= openIDs.remove(id);
		return closed;
	}
}
