package org.syvanor.android.symptofree.utils.dba;

import com.ixdalio.syengine.SyvanorDataProvider;

import java.lang.reflect.Field;

/**
 * Test helper: the database helper and the provider are process-wide singletons, while each
 * Robolectric test gets a fresh application and data directory. This drops both so the next
 * caller opens the current test's database.
 */
public class DbReset {

	public static void reset() throws Exception {
		Field helper = DatabaseConnection.class.getDeclaredField("m_instance");
		helper.setAccessible(true);
		DatabaseConnection old = (DatabaseConnection) helper.get(null);
		if (old != null) {
			old.close();
		}
		helper.set(null, null);
		Field provider = SyvanorDataProviderDB.class.getDeclaredField("_uniqueInstance");
		provider.setAccessible(true);
		provider.set(null, null);
		SyvanorDataProvider.allCyclesLoaded = false;
	}
}
