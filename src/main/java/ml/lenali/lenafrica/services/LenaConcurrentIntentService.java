/*
 * Computes a prime for each incoming intent on a pool of five minimum-priority threads:
 * handleIntent reads how many steps to take, findPrime walks through the primes starting from 2,
 * and sendResult replies through the PendingIntent in the pending_result extra using the fixed
 * resultCode.
 */
package ml.lenali.lenafrica.services;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.annotation.NonNull;

import java.math.BigInteger;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** Handles incoming intents concurrently on a fixed pool of five low-priority threads. */
public class LenaConcurrentIntentService extends ConcurrentIntentService {

	public static final int resultCode = -311152798;

	public LenaConcurrentIntentService() {
		// Threads run at minimum priority, so prime searches give way to other work.
		super(Executors.newFixedThreadPool(5, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				Thread t = new Thread(runnable);
				t.setPriority(Thread.MIN_PRIORITY);
				t.setName("LenaConcurrentIntentService-thread");
				return t;
			}
		}));
	}

	/**
	 * Steps size times with nextProbablePrime, starting from 2: a size of 0 or less (including the
	 * default -1) gives 2, 1 gives 3, and 3 gives 7.
	 */
	private BigInteger findPrime(final int size) {
		BigInteger prime = BigInteger.valueOf(2);

		for (int i = 0; i < size; i++) {
			prime = prime.nextProbablePrime();
		}
		return prime;
	}

	private void sendResult(final Intent intent, final BigInteger result) {
		try {
			final Intent replyIntent = new Intent();

			replyIntent.putExtra("result", result);

			//noinspection ConstantConditions
			final PendingIntent pendingResult = (PendingIntent) intent.getParcelableExtra("pending_result");

			// The BigInteger result travels in the result extra.
			pendingResult.send(this, resultCode, replyIntent);
		} catch (PendingIntent.CanceledException e) {
			// The PendingIntent was cancelled; the result is dropped
		}
	}

	@Override
	protected void handleIntent(@NonNull final Intent intent) {
		final int primeLimit = intent.getIntExtra("prime_to_find", -1);
		final BigInteger prime = findPrime(primeLimit);

		sendResult(intent, prime);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
