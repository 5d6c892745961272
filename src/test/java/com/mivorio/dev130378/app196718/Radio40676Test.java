package com.mivorio.dev130378.app196718;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio40676Test {
	private PlayerHost host;

	@Before
	public void startHost() throws Exception {
		host = new PlayerHost();
	}

	@After
	public void stopHost() throws Exception {
		host.close();
	}

	@Test
	public void stationsPlayFromTheHomeScreen() throws Exception {
		RadioJob.run(host, Radio40676.class, "Radio 40676", true);
	}
}
