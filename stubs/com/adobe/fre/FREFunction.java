// Stand-in for the Adobe AIR runtime's Java API (AIR is not served): a function that AIR calls by
// the name its context maps it to.
package com.adobe.fre;

public interface FREFunction
{
	FREObject call(FREContext context, FREObject[] args);
}
