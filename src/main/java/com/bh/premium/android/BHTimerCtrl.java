package com.bh.premium.android;

/**
 * Thread that counts intTimeInterval milliseconds down in steps of intTimeIntervalStep and reports
 * progress. As a Thread it can be started only once.
 */
public class BHTimerCtrl extends Thread{
	
	BHTimerCtrlEvent  selfTimerCtrlEvent = null;
	
	public interface BHTimerCtrlEvent
	{
		public void onTimerEnd(BHTimerCtrl selfUser);
		public void onTimerTimeOut(BHTimerCtrl selfUser);
		public void onTimerStart(BHTimerCtrl selfUser);
		public void onTimerPercent(int intPercent);
	}
	
	public	int					intTimerID					=	-1;
	public	volatile boolean	boolRun						=	false;
	public	volatile boolean	cancelled					=	false;
	public	int					intTimeInterval				=	-1;
	public	int					intTimeIntervalSave			=	-1;	//The interval,Save for repeat
	public  int		     		intTimeIntervalStep			=	10;	//Timer Step, Default is 10
	public	boolean				boolRepeat					=	false;	//The boolRepeat, if true, The thread will play back after end each time
	public	int					intRepeatCount				=	0;
	
	public	BHTimerCtrl(int intTimerIDTemp, int intTimeIntervalTemp, BHTimerCtrlEvent selfTimerCtrlEventTemp, boolean boolRepeatTemp, int intTimeIntervalStepTemp, boolean boolAutoStart)
	{
		super();
		
		intTimerID		=	intTimerIDTemp;
		intTimeInterval	=	intTimeIntervalTemp;
		intTimeIntervalSave = intTimeIntervalTemp;
		
		intTimeIntervalStep = intTimeIntervalStepTemp; //Set intTimeIntervalStep
		
		// A step of 0 would never shorten the countdown, so it falls back to 10 ms.
		if(intTimeIntervalStep == 0)
		{
			intTimeIntervalStep = 10; //Fall back to the default step
		}
		
		boolRepeat = boolRepeatTemp;
		
		selfTimerCtrlEvent = selfTimerCtrlEventTemp;
		
		if(boolAutoStart == true)
		{
			start();//Turn on time
		}
	}
	
	/**
	 * boolRun is set before the thread starts so the loop in run() sees true.
	 */
	@Override
	public synchronized void start() {
		boolRun		=	true;
		
		super.start();
	}
	
	/**
	 * The loop stops only after the current sleep and tick finish, so one more percent or timeout
	 * callback can still arrive. A cancelled timer ends with onTimerPercent(0) instead of
	 * onTimerEnd.
	 */
	public	void	doEndTimer()
	{
		boolRun = false;
		cancelled = true;
	}
	
	public void run()
	{
		if(selfTimerCtrlEvent != null)
		{
			selfTimerCtrlEvent.onTimerStart(this);
			selfTimerCtrlEvent.onTimerPercent(0) ;
		}
		
		while(boolRun)
		{
			if(boolRun == true)
			{
				try {
					sleep(intTimeIntervalStep); //sleep interval Step
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			intTimeInterval		-=	intTimeIntervalStep;
			
			// With a 1000 ms interval and a 10 ms step, three ticks leave 970, giving 30 * 100 /
			// 1000 = 3%. In repeat mode the percent starts again from 0 each cycle.
			int intTempPercent = ((intTimeIntervalSave - intTimeInterval) * 100) / intTimeIntervalSave;

			//Each step of the running timer notifies the current percent through onTimerPercent
			if(selfTimerCtrlEvent != null)
			{
				selfTimerCtrlEvent.onTimerPercent(intTempPercent);
			}
			
			if(intTimeInterval <= 0)
			{
				intRepeatCount++;
				
				if(selfTimerCtrlEvent != null)
				{
					selfTimerCtrlEvent.onTimerTimeOut(this);
				}
				
				if(boolRepeat)//Reset the timer and loop
				{
					intTimeInterval = intTimeIntervalSave;
				}
				else //End the timers
				{
					boolRun	= false;
				}
			}
		}

		// Only a timer that was not cancelled gets onTimerEnd followed by a final 100%.
		if(selfTimerCtrlEvent != null){
			if(cancelled == false)
			{
				selfTimerCtrlEvent.onTimerEnd(this);
				
				selfTimerCtrlEvent.onTimerPercent(100);
			}
			else
			{
				selfTimerCtrlEvent.onTimerPercent(0);
			}
		}
		
		super.run();
	}

}
