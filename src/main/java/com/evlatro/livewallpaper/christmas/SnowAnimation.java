/*
 * Keeps a fixed number of snowflakes as five parallel float lists that share one index per flake.
 * initsnow seeds each flake with a sway amplitude, a phase step and a start position. Each
 * movesnow call advances every flake by one frame and draws it on the given canvas. A flake that
 * falls past the bottom or drifts past the right-hand limit is moved back to the top at a new
 * random x. setSnowLevel rebuilds the lists to a new count, while updateScreenSize reseeds them in
 * place and so needs them to already hold snowmax entries.
 */
package com.evlatro.livewallpaper.christmas;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Random;

public class SnowAnimation 
{
	int snowmax = 35;
	float sinkspeed=.6f;
	int snowmaxsize=40;
	int snowminsize=1;
	int snowingzone=1;
	int mCount = 0;
	
	
	Random rand = new Random();
	/**
	 * Per-flake state: x_mv is the phase step per frame, crds the accumulated phase, and lftrght
	 * the sway amplitude.
	 */
	ArrayList<Float> x_mv=new ArrayList<Float>();
	ArrayList<Float> crds=new ArrayList<Float>();
	ArrayList<Float> lftrght=new ArrayList<Float>();
	ArrayList<Float> snowXs=new ArrayList<Float>();
	ArrayList<Float> snowYs=new ArrayList<Float>();

	int ScreenWidth;
	int ScreenHeight;
	
	Paint circlePaint;

	public SnowAnimation(int screenWidth, int screenHeight, int noOfSnowElement)
	{
		this.ScreenWidth = screenWidth;
		this.ScreenHeight = screenHeight;
		snowmax = noOfSnowElement;
		initsnow();
		
		circlePaint = new Paint();
	    circlePaint.setAntiAlias(true);
	    circlePaint.setColor(Color.WHITE);
	    circlePaint.setStyle(Paint.Style.FILL);
	}
	
	public void setSnowColor(int color)
	{
		circlePaint.setColor(color);
	}
	
	private Float randommaker(float range)
	{  
		// The range is truncated to int and must stay above zero, because Random.nextInt rejects a
		// non-positive bound; in zone 1 that means a width above snowmaxsize (40).
		return (float)rand.nextInt((int)range);  
	}  
	
	private void initsnow()
	{
		int i;  
		float startingX=0;  

		for(i=0;i<snowmax;i++)
		{  
			x_mv.add(0f);
			crds.add(0f);
			lftrght.add(0f);
			snowXs.add(0f);
			snowYs.add(0f);

			// Sway amplitude is 0.0 to 1.4 in steps of 0.1, since nextInt(15) yields 0 to 14.
			lftrght.set(i, (float)rand.nextInt(15)/10);

			// Phase step falls in [0.003, 0.103), since (0.03 + [0,1)) / 10.
			x_mv.set(i, (.03f+rand.nextFloat())/10); 

			startingX=snowmaxsize;   

			// Zone 1 spans the whole width, zone 2 the left half, zone 3 the middle half (offset
			// by a quarter) and zone 4 the right half; any other value leaves x at 0.
			if(snowingzone==1)
			{
				snowXs.set(i, randommaker(ScreenWidth-startingX));
			} else if(snowingzone==2)
			{
				snowXs.set(i, randommaker(ScreenWidth/2-startingX)); 
			} else if(snowingzone==3)
			{
				snowXs.set(i, (randommaker(ScreenWidth/2-startingX)+ScreenWidth/4)); 
			} else if(snowingzone==4)
			{
				snowXs.set(i, (randommaker(ScreenWidth/2-startingX)+ScreenWidth/2)); 
			}

			// The expression reduces to ScreenHeight - 80, so with a height of 1920 flakes start
			// at y 0 to 1839.
			snowYs.set(i, randommaker(ScreenHeight*2 - ScreenHeight - startingX*2));
		}
	}
	
	public void updateScreenSize(int screenWidth, int screenHeight)
	{
		this.ScreenWidth = screenWidth;
		this.ScreenHeight = screenHeight;
		
		int i;  
		float startingX=0;  

		for(i=0;i<snowmax;i++)
		{  
			x_mv.set(i, 0f); 
			crds.set(i, 0f); 
			lftrght.set(i, 0f); 
			snowXs.set(i, 0f); 
			snowYs.set(i, 0f); 

			lftrght.set(i, (float)rand.nextInt(15)/10);

			x_mv.set(i, (.03f+rand.nextFloat())/10); 

			startingX=snowmaxsize;   

			if(snowingzone==1)
			{
				snowXs.set(i, randommaker(ScreenWidth-startingX));
			} else if(snowingzone==2)
			{
				snowXs.set(i, randommaker(ScreenWidth/2-startingX)); 
			} else if(snowingzone==3)
			{
				snowXs.set(i, (randommaker(ScreenWidth/2-startingX)+ScreenWidth/4)); 
			} else if(snowingzone==4)
			{
				snowXs.set(i, (randommaker(ScreenWidth/2-startingX)+ScreenWidth/2)); 
			}

			snowYs.set(i, randommaker(ScreenHeight*2 - ScreenHeight - startingX*2));
		}
	}

	public void movesnow(Canvas canvas, float snowVerticalRatio, float moveX, float moveY)
	{
		int i;
		// With a ratio of 1, size is 40, so a flake falls 0.6*40/5 = 4.8 px per frame and is drawn
		// with radius 4.
		int size = (int) (snowmaxsize * snowVerticalRatio);
		for(i=0;i<snowmax;i++)
		{  
			crds.set(i, crds.get(i) + x_mv.get(i)); 

			snowYs.set(i, snowYs.get(i) + (sinkspeed * size/5));

			// The sine of the growing phase swings x back and forth by up to lftrght pixels per
			// frame.
			snowXs.set(i, (float) (snowXs.get(i) + lftrght.get(i) * Math.sin((crds.get(i)))));
		
			boolean isSnowOutOfScreen = (snowYs.get(i) >= (ScreenHeight+size*2) || snowXs.get(i) > (ScreenWidth-lftrght.get(i)*3));
			
			if(isSnowOutOfScreen)
			{
				if(snowingzone==1)
				{
					// Respawn uses the scaled size as the margin rather than snowmaxsize.
					snowXs.set(i, randommaker(ScreenWidth-size)); 
				} 
				else if(snowingzone==2)
				{
					snowXs.set(i, randommaker(ScreenWidth/2-size)); 
				}
				else if(snowingzone==3)
				{
					snowXs.set(i, (randommaker(ScreenWidth/2-size)+ScreenWidth/4)); 
				} 
				else if(snowingzone==4)
				{
					snowXs.set(i, (randommaker(ScreenWidth/2-size)+ScreenWidth/2)); 
				} 

				snowYs.set(i, 0f);
			}
			
			// moveX and moveY shift only the drawing and are not stored in the flake positions.
			canvas.drawCircle(snowXs.get(i)+moveX, snowYs.get(i)+moveY, size/10f, circlePaint);
		}
	}
	
	public void setSnowLevel(int snowlevel)
	{
		// The lists are cleared first because initsnow appends rather than sets.
		snowmax = snowlevel;
		x_mv.clear();
		crds.clear();
		lftrght.clear();
		snowXs.clear();
		snowYs.clear();
		initsnow();
	}
}
