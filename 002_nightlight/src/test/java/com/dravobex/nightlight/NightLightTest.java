/*
 * Runs the shared jobs under the alias nv and adds none.
 */
package com.dravobex.nightlight;

public class NightLightTest extends NightLightJobsTest
{
	@Override
	protected String alias()
	{
		return "nv";
	}
}
