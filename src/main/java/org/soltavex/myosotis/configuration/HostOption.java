package org.soltavex.myosotis.configuration;

public class HostOption
{
	private String hostName;
	private String hostIPAddress;
	private String option;
	
	public HostOption(String hostName, String hostIPAddress, String option)
	{
		super();
		this.hostName = hostName;
		this.hostIPAddress = hostIPAddress;
		this.option = option;
	}

	/**
	 * Returns the hostName value.
	 * @return Returns the hostName.
	 */
	public String getHostName()
	{
		return hostName;
	}

	/**
	 * Sets the hostName value.
	 *
	 * @param hostName The hostName to set.
	 */
	public void setHostName(String hostName)
	{
		this.hostName = hostName;
	}

	/**
	 * Returns the hostIPAddress value.
	 * @return Returns the hostIPAddress.
	 */
	public String getHostIPAddress()
	{
		return hostIPAddress;
	}

	/**
	 * Sets the hostIPAddress value.
	 *
	 * @param hostIPAddress The hostIPAddress to set.
	 */
	public void setHostIPAddress(String hostIPAddress)
	{
		this.hostIPAddress = hostIPAddress;
	}

	/**
	 * Returns the option value.
	 * @return Returns the option.
	 */
	public String getOption()
	{
		return option;
	}

	/**
	 * Sets the option value.
	 *
	 * @param option The option to set.
	 */
	public void setHostOption(String option)
	{
		this.option = option;
	}
	
	@Override
	public String toString()
	{
		// Example: host "db1" with option "opt" prints "db1 opt, IP address=" followed by the
		// address.
		return String.format("%s %s, IP address=%s", hostName, option, hostIPAddress);
    }
}
