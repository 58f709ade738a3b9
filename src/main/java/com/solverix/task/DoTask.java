/*
 * Adapts a callback to a TimerTask: each timer run calls excute on the IDoTask given at
 * construction, or does nothing when that was null.
 */
package com.solverix.task;

import java.util.TimerTask;

public class DoTask extends TimerTask{

	private IDoTask doTask=null;
	
	public DoTask(IDoTask doTask){
		this.doTask=doTask;
	}
	@Override
	public void run() {
		if(doTask!=null){
			doTask.excute();
		}
	}
	
	public static interface IDoTask{
		public void excute();
	}

}
