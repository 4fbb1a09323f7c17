/*
 * Checks that doGet on a newly constructed UpdateManager, never initialised, makes no call at all
 * on the response.
 */
package com.selnenix.utils.servlet;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verifyNoInteractions;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class UpdateManagerTest {

	@Test
	public void refusesWhileLicenseFlagIsNotSet() throws Exception {
		HttpServletResponse response = mock(HttpServletResponse.class);

		new UpdateManager().doGet(mock(HttpServletRequest.class), response);

		verifyNoInteractions(response);
	}
}
