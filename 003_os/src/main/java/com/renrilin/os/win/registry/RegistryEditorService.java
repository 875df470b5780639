/*
 * Thin wrappers over JNA's Advapi32Util for reading, writing, checking and deleting Windows
 * registry values, plus a search over a key's direct subkeys. Each method passes the root hive,
 * key path and value name straight through. Only deleteValue and the search catch failures; the
 * other methods let the library's exceptions reach the caller.
 */
package com.renrilin.os.win.registry;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.util.Arrays;
import java.util.Optional;

public class RegistryEditorService {

	private final static Logger log = LoggerFactory.getLogger(RegistryEditorService.class);

	public RegistryEditorService() {

	}

	public String getStringValue(WinReg.HKEY hkey, String path, String name) {
		return Advapi32Util.registryGetStringValue(hkey, path, name);
	}

	public void setStringValue(WinReg.HKEY hkey, String path, String name, String value) {
		Advapi32Util.registrySetStringValue(hkey, path, name, value);
	}

	public boolean registryValueExists(WinReg.HKEY hkey, String path, String name) {
		return Advapi32Util.registryValueExists(hkey, path, name);
	}

	public int getIntValue(WinReg.HKEY hkey, String path, String name) {
		return Advapi32Util.registryGetIntValue(hkey, path, name);
	}

	public void setIntValue(WinReg.HKEY hkey, String path, String name, int value) {
		Advapi32Util.registrySetIntValue(hkey, path, name, value);
	}

	/**
	 * Reports failure as false instead of throwing, and logs a warning with the full key and value
	 * path.
	 */
	public boolean deleteValue(WinReg.HKEY hkey, String keyPath, String valueName) {
		boolean deleted;
		try {
			Advapi32Util.registryDeleteValue(hkey, keyPath, valueName);
			deleted = true;
		} catch (Exception e) {
			log.warn("Unable to delete key, {}. e={}", keyPath + "\\" + valueName, e.toString());
			deleted = false;
		}
		return deleted;
	}

	public Optional<String> locateNodeWithStringValue(WinReg.HKEY hkey,
													 String keyPath,
													 String searchName,
													 String searchValue) {

		String[] keys = Advapi32Util.registryGetKeys(hkey, keyPath);
        // Subkey names are appended with no separator, so keyPath must end with a backslash:
        // "Software\\Vendor\\" plus "App" gives "Software\\Vendor\\App".
        return Arrays.stream(keys)
                .map(key -> keyPath + key)
                .filter(key -> {
                    // A subkey whose value is missing or cannot be read as a string is skipped
                    // rather than ending the search. Matching ignores case, and the first match in
                    // enumeration order is returned.
                    if (Advapi32Util.registryValueExists(hkey, key, searchName)) {
                        try {
                            String str = getStringValue(hkey, key, searchName);
                            return str.equalsIgnoreCase(searchValue);
                        } catch (RuntimeException e) {
                            return false;
                        }
                    }
                    return false;
                }).findFirst();
	}
}
