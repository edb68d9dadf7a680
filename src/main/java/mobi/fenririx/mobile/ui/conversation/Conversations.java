/*
 * Deletes a conversation on the server in the background and reports success only through a posted
 * Deleted message. delete returns at once after starting a DeleteTask on the app's shared HTTP
 * client. When the task ends, the one shared callback either posts Deleted with the task's id or
 * logs the exception and posts nothing.
 */
package mobi.fenririx.mobile.ui.conversation;

import android.content.Context;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.common.message.Message;
import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;

import org.apache.http.client.ResponseHandler;

public class Conversations {
	
	/**
	 * Posted only after the DELETE request finished without an exception; subscribers use
	 * conversationId to drop the matching row.
	 */
	public static class Deleted extends Message {
		public final String conversationId;

		public Deleted(String conversationId) {
			this.conversationId = conversationId;
		}
	}
	
	private static class DeleteTask extends CallbackAsyncTask<Void> {
		private HttpClient httpClient;
		private final String conversationId;

		public DeleteTask(HttpClient httpClient, String aConversationId) {
			this.httpClient = httpClient;
			conversationId = aConversationId;
		}
		
		public String getConversationId(){
			return conversationId;
		}

		@Override
		protected Void doTask() throws Exception {
			String url = "https://api.example/api/v4/conversations/" + conversationId;
			ResponseHandler<Void> responseHandler = new ApiResponseHandler<Void>();
			httpClient.executeDelete(url, responseHandler);
			return null;
		}
	}
	
	/**
	 * Holds no state, so every DeleteTask can share it; it gets the id back by casting the
	 * finished task, which only works for DeleteTask instances.
	 */
	private static CallbackAsyncTask.Callback<Void> deleteTaskCallback = new CallbackAsyncTask.Callback<Void>() {
		@Override
		public void onFinish(CallbackAsyncTask<Void> task, Void result, Throwable exception) {
			if (exception == null) {
				DeleteTask castedTask = (DeleteTask)task;
				final String conversationId = castedTask.getConversationId();
				new Deleted(conversationId).post();
			} else {
				Log.e(exception);
			}
		}
	};
	
	public static void delete(Context context, final String conversationId){
		DeleteTask deleteTask = new DeleteTask(AppImpl.from(context).httpClient(), conversationId);
		deleteTask.execute(deleteTaskCallback);

	}
}
