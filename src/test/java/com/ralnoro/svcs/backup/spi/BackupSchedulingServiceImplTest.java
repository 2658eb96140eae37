/*
 * Checks that updateBackupSchedule groups weekly schedules by time of day into one cron trigger
 * each. The scheduler is replaced by one that records each trigger's cron expression and parks the
 * task a day ahead on a local executor, so nothing runs during the test.
 */
package com.ralnoro.svcs.backup.spi;

import static org.junit.Assert.assertEquals;

import com.ralnoro.svcs.backup.client.BackupSchedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;

/**
 * Weekly schedules to cron triggers: one trigger a time of day, with the days of that time
 * (Sunday is 7).
 */
public class BackupSchedulingServiceImplTest {

	@Test
	public void schedulesAtTheSameTimeShareOneCronTrigger() {
		final List<String> crons = new ArrayList<String>();
		final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
		BackupSchedulingServiceImpl service = new BackupSchedulingServiceImpl();
		// The field is assigned directly from this package.
		service.scheduler = new ThreadPoolTaskScheduler() {
			@Override
			public ScheduledFuture<?> schedule(Runnable task, Trigger trigger) {
				crons.add(((CronTrigger) trigger).getExpression());
				return executor.schedule(task, 1, TimeUnit.DAYS);
			}
		};
		try {
			// Monday and Sunday at 07:05 share one trigger with days 1,7; the repeated Monday adds
			// no day, and Tuesday 22:30 gets its own with day 2. Hours and minutes are
			// zero-padded, as in 05 and 07.
			service.updateBackupSchedule(Arrays.asList(schedule(BackupSchedule.DayOfWeek.MONDAY, 7, 5),
					schedule(BackupSchedule.DayOfWeek.SUNDAY, 7, 5), schedule(BackupSchedule.DayOfWeek.TUESDAY, 22, 30),
					schedule(BackupSchedule.DayOfWeek.MONDAY, 7, 5)));
			// Sorted so the check does not depend on the order triggers were created.
			Collections.sort(crons);
			assertEquals(Arrays.asList("0 05 07 ? * 1,7", "0 30 22 ? * 2"), crons);
		} finally {
			// An empty list clears the schedules, and the executor is shut down so its waiting
			// tasks never run.
			service.updateBackupSchedule(Collections.<BackupSchedule> emptyList());
			executor.shutdownNow();
		}
	}

	private static BackupSchedule schedule(BackupSchedule.DayOfWeek day, int hour, int minute) {
		BackupSchedule schedule = new BackupSchedule();
		schedule.setDayOfWeek(day);
		schedule.setHour(hour);
		schedule.setMinute(minute);
		return schedule;
	}
}
