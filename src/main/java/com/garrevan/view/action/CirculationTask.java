/*
 * Keeps one shared list of TaskAction objects and drives them from a single java.util.Timer that
 * calls each task's doAction in list order every 10 ms. Adding a task while no timer exists starts
 * one, and removing the last task or calling clear cancels it. The next addTask then creates a new
 * timer. The timer tick and every list change lock on the tasks list, so the list is never
 * modified while a tick is iterating over it.
 */
package com.garrevan.view.action;

import com.garrevan.base.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CirculationTask {
	private static final String TAG = CirculationTask.class.getSimpleName();

	private static CirculationTask circulationTask =  new CirculationTask();

	private CirculationTask() {}

	public static CirculationTask instance() {		
		return circulationTask;
	}

	private List<TaskAction> tasks = new ArrayList<TaskAction>();
	private Timer timer = null;

	/**
	 * Returns false without scheduling when a timer already exists. A cancelled Timer cannot be
	 * scheduled again, which is why each cancel path also sets the field to null.
	 */
	public boolean perform() {
		if (timer != null) {
			Logger.d(TAG, "循环任务正在执行中.");
			return false;
		}

		timer = new Timer();
		timer.schedule(new TimerTask() {			
			@Override
			public void run() {
				synchronized (tasks) {
					for (TaskAction taskAction : tasks) {
						taskAction.doAction();
					}
				}				
			}
		}, 0, 10);

		return true;
	}

	public void addTask(TaskAction taskAction) {
		synchronized (tasks) {
			tasks.add(taskAction);
			if (timer == null) {
				perform();
			}
		}		
	}

	public boolean isTaskExists(String name){

		synchronized (tasks) {
			for(TaskAction taskAction : tasks){
				// Tasks are matched by name with equals, and the first match ends the search.
				if(taskAction.getName().equals(name)){
					return true;
				}
			}
			return false;
		}
	}

	public void removeTask(TaskAction taskAction) {
		synchronized (tasks) {
			Iterator<TaskAction> it = tasks.iterator();
			while (it.hasNext()) {
				// Matches by identity rather than equals and removes only the first occurrence.
				if (it.next() == taskAction) {
					it.remove();
					break;
				}
			}
			if (tasks.size() == 0 && timer != null) {
				timer.cancel();
				timer = null;
			}
		}
	}

	public void clear() {
		synchronized (tasks) {
			tasks.clear();
		}		
		if (timer != null) {
			timer.cancel();
			timer = null;
			Logger.d(TAG, "Task timer 销毁.");
		}
	}	
}
