/*
 * Port filters: All passes every port, OnlyOdd any port whose remainder mod 2 is nonzero, and
 * OnlyEven the rest.
 */
package se.zalvivex.booster.impl;

public enum PortRestriction
{
	All{
		@Override
		public boolean isValid(int port){return true;}
	},
	OnlyOdd{
		@Override
		public boolean isValid(int port){return port%2!=0;}
	},
	OnlyEven{
		@Override
		public boolean isValid(int port){return port%2==0;}
	};
	public abstract boolean isValid(int port);
}
