/**
 * Interface fields are implicitly public static final, including those without modifiers, such as
 * levelGraphics, markX, panelBounds and margins. The array contents can still be changed.
 */
public interface UiLayout 
{
		
	// Layout info
	final byte [] levelGraphics = 
	{
		0, 3, 0, 3, 
		2, 5, 2, 5, 
		0, 3, 1, 4,
		1, 4, 1, 4 
	};

	public static final int[] levelPacks = 
	{
		2, 3, 4, 5, 6, 7, 8, 9
	};
	
	/**
	 * There are 13 rows of 6 values each. Code that indexes a row must stay within these bounds.
	 */
	public static final int[][] menuLayouts = 
	{
	    {
	        6, 100, 170, 100, 18, 8
		},
		{
		    6, 25, 235, 200, 18, 8 
		},
		{
		    6, 95, 100, 100, 18, 8
		},
		{
		    6, 25, 180, 200, 18, 8 
		},
		{
			6, 100, 100, 100, 18, 8
		},
		{
		    3, 120, 230, 130, 18, 8 
		},
		{
		    3, 120, 250, 120, 18, 8 
		},
		{
		    6, 25, 237, 200, 18, 8 
		},
		{
		    6, 25, 237, 200, 18, 8
		},
		{
		    6, 27, 60, 60, 22, 3 
		},
		{
		    6, 65, 257, 120, 18, 8 
		},
		{
		    3, 120, 160, 130, 18, 8 
		},
		{
			6, 100, 100, 100, 18, 8
		}
	};

	/**
	 * levelPacks, tokenAnimations, tokenX and tokenY each hold 8 entries.
	 */
	public static final int[] tokenAnimations = (new int[]
	       {
		        7, 5, 6, 0, 4, 3, 1, 2 
		   });
	
	public static final int [] tokenX =
	{
		(118), (118), (118), (118), (118), (118), (118), (118)
	};
	
	public static final int [] tokenY = 
	{
		110, 190, 110, 190, 100, 195, 90,  180
	};
	
	public static final int[] boxBounds = {
		113, 120, 50, 70
	};
	
	final int[] markX = 
	{
		300, 205, 205, 205, 205, 225
	};
	
	int[] panelBounds = 
	{
		20, 30, 200, 260
	};
	
	/**
	 * There are 6 rows of 8 values each, the same count as markX.
	 */
	public static final int[][] regions =
	{
		{
			10, 254, 20, 225, 302, 0, 0, 220
		},		
		{
			80, 254, 20, 228, 310, 20, 320, 145
		},		
		{
			20, 254, 20, 170, 302, 215, 320, 140
		},
		{
			20, 254, 20, 170, 302, 215, 320, 140
		},
		{
			20, 254, 20, 170, 302, 190, 320, 140
		},
		{
			20, 254, 20, 130, 302, 182, 320, 104
		}	
	};	
		
	int[] margins = 
	{
		20, 60
	};
			
	
}
