package com.qualatra.funwalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;


import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** R.java's ids must be the ones the compiled resource table gives (public.xml pins them). */
@RunWith(RobolectricTestRunner.class)
public class RTableTest {

	@Test
	public void compiledIdsMatchRJava() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int checked = 0;
		for (Class<?> type : R.class.getDeclaredClasses()) {
			for (Field f : type.getFields()) {
				int id = res.getIdentifier(f.getName(), type.getSimpleName(), "com.qualatra.funwalk");
				if (id != 0) {
					assertEquals(type.getSimpleName() + "." + f.getName(), f.getInt(null), id);
					checked++;
				}
			}
		}
		assertTrue(checked > 200);
	}
}
