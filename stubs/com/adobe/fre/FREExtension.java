// Stand-in for the Adobe AIR runtime's Java API (AIR is not served): the interface by which AIR
// loads a native extension.
package com.adobe.fre;

public interface FREExtension
{
	void initialize();

	FREContext createContext(String contextType);

	void dispose();
}
