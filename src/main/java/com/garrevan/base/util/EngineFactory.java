package com.garrevan.base.util;

import android.content.Context;

import com.garrevan.base.core.CommonDialog;
import com.garrevan.base.core.CommonDialog.ChangeEnvDialog;
import com.garrevan.base.core.CommonDialog.EditDialog;
import com.garrevan.base.core.CommonDialog.GridDialog;
import com.garrevan.base.core.CommonDialog.InputDialog;
import com.garrevan.base.core.CommonDialog.ListDialog;
import com.garrevan.base.core.CommonDialog.PicDialog;
import com.garrevan.base.core.CommonDialog.ProcessDialog;
import com.garrevan.base.core.CommonDialog.TipDialog;

public class EngineFactory {
	public final static int TYPE_0=0;//ProcessDialog
	public final static int TYPE_1=1;//EditDialog
	public final static int TYPE_2=2;//TipDialog
	public final static int TYPE_3=3;//ListDialog
	public final static int TYPE_4=4;//InputDialog
	public final static int TYPE_5=5;
	public final static int TYPE_6=6;
	public final static int TYPE_7=7;//GridDialog
	public final static int TYPE_8=8;//ChangeEnvDialog
	private static CommonDialog currentEngine;
	public static CommonDialog getEngine(Context context){
		currentEngine=createEngine(context, TYPE_0);
		return currentEngine;
	}
		public synchronized static CommonDialog createEngine(Context context,int type){
		
		if(currentEngine!=null){
			currentEngine.dismiss();
			currentEngine=null;
		}
		
		CommonDialog engine=null;
		switch (type) {
		case TYPE_0:
			engine=new ProcessDialog(context);
			break;
		case TYPE_1:
			engine=new EditDialog(context);
			break;
		case TYPE_2:
			engine=new TipDialog(context);
			break;
		case TYPE_3:
			engine = new ListDialog(context);
			break;
		case TYPE_4:
			engine=new InputDialog(context);
			break;
		case TYPE_5:
			engine=new PicDialog(context);
			break;
		case TYPE_6:
			engine=new EditDialog(context,true);
			break;
		case TYPE_7:
			engine=new GridDialog(context);
			break;
			case TYPE_8:
				engine=new ChangeEnvDialog(context);
				break;
		default:
			break;
		}
		
		if(engine==null){
			engine=new EditDialog(context);
		}
		
		return engine;
	}
	
}
