/*
 * Stateless 2D overlap tests: circles by squared distance, two boxes given by corners, and a point
 * against a rectangle given by origin and size or by two corners.
 */
package jp.obdeTia;

public class HitBox 
{
	/**
	 * Compares squared values, so no square root is needed; circles that touch do not overlap.
	 * Centres 5 apart with radii 2 and 3 give 25 < 25, false.
	 */
	public boolean circlesOverlap(float x1, float y1, float radius1, float x2, float y2, float radius2) 
	{
		float dx = x1 - x2;
		float dy = y1 - y2;
		float r = radius1 + radius2;
		return (dx * dx + dy * dy) < (r * r);
	}
	/**
	 * Each box is given by two opposite corners in any order; the boxes are rejected on an axis
	 * where one lies wholly beyond the other, so touching edges count as overlap.
	 */
	public boolean rectanglesOverlap(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) 
	{
		if(x1>=x2) {			
			if((x1<x3&&x1<x4)||(x2>x3&&x2>x4))
				return false;
		} else {			
			if((x1>x3&&x1>x4)||(x2<x3&&x2<x4))
				return false;
		}
		
		if(y1>=y2){
			if((y1<y3&&y1<y4)||(y2>y3&&y2>y4))
				return false;
		} else {
			if((y1>y3&&y1>y4)||(y2<y3&&y2<y4))
				return false;
		}
		return true;
	}
	/**
	 * Strict on every side: a point on an edge is outside.
	 */
	public boolean pointInRect(float x1, float y1, float x2, float y2, float width, float height) 
	{
		return ((x2<x1) && (x1<x2+width)) &&
				((y2<y1) && (y1<y2+height));
	}
	public boolean pointInRectCorners(float x1, float y1, float x2, float y2, float x3, float y3)
	{
		// point inside the box spanned by two corners, edges included
		if(x2>=x3) {
			if(x1<x3||x2<x1)
				return false;
		} else if(x1<x2||x3<x1) {
			return false;
		}
		if(y2>=y3) {
			if(y1<y3||y2<y1)
				return false;
		} else if(y1<y2||y3<y1) {
			return false;
		}
		return true;
	}
	
	
}
