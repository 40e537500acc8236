/*
 * Plays music through one MediaPlayer per track and short effects through a shared SoundPool,
 * exposing both as int handles where 0 means no track or a failed load. Music handles come from a
 * counter and map to Music records in mCreatedMusics. mPlayingMusics holds the tracks started and
 * not yet paused, stopped or destroyed, which lets setEnabled mute or restore them. Each Music
 * keeps its requested volume, so muting applies 0 to the player without losing that value. destroy
 * must be the last call, because mSoundPool is null afterwards.
 */
package nz.co.mivatra.android.Periscope;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;
import android.util.SparseArray;

import java.util.HashSet;

// an audio manager implemented with Android APIs
public final class AndroidAudioManager {

	private final Context mContext;
	private SoundPool mSoundPool;

	private boolean mSoundEnabled;

	public AndroidAudioManager(Context context, boolean soundEnabled) {
		mContext = context;
		mSoundEnabled = soundEnabled;
		// At most 4 effect streams play at once, on the music stream, with source quality 0.
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	}

	public void destroy() {
		mSoundPool.release();
		mSoundPool = null;

		// The playing set is emptied first; afterwards every created player is released.
		mPlayingMusics.clear();
		for (int i = 0; i < mCreatedMusics.size(); ++i)
			mCreatedMusics.valueAt(i).mMediaPlayer.release();
		mCreatedMusics.clear();
	}

	public boolean isEnabled() {
		return mSoundEnabled;
	}

	public void setEnabled(boolean enabled) {
		// Only the tracks in mPlayingMusics are updated here. Paused or stopped tracks pick up the
		// flag the next time PlayMusic or SetMusicVolume sets their volume.
		if (enabled != mSoundEnabled) {
			mSoundEnabled = enabled;
			for (Music music : mPlayingMusics) {
				float volume = mSoundEnabled ? music.mVolume : 0;
				music.mMediaPlayer.setVolume(volume, volume);
			}
		}
	}

	// music
	public final int CreateMusic(String filename, boolean loop) {
		int musicID = 0;

		Log.i("PoultryTemperatureManager", "AndroidAudioManager CreateMusic");

		// The resource name is the file name without folder or extension: "audio/theme.ogg" gives
		// "theme". The name needs a '.' after its last '/', or substring throws.
		String resourceName = filename.substring(filename.lastIndexOf('/') + 1, filename.lastIndexOf('.'));
		// getIdentifier returns 0 when no raw resource has that name, and the method then returns
		// 0.
		int resourceID = mContext.getResources().getIdentifier(resourceName, "raw", mContext.getPackageName());
		if (resourceID == 0) {
			Log.e("PoultryTemperatureManager", "CreateMusic() couldn't get resource ID: \"" + filename + "\"");
		} else {
			MediaPlayer mediaPlayer = MediaPlayer.create(mContext, resourceID);
			if (mediaPlayer == null) {
				Log.e("PoultryTemperatureManager", "bad null man");
				assert(false);
			} else {
				// Handles start at 1 and are never reused, so 0 never names a track.
				musicID = mNextMusicID++;
				mediaPlayer.setLooping(loop);
				mCreatedMusics.put(musicID, new Music(mediaPlayer));
			}
		}

		return musicID;
	}

	public final void DestroyMusic(int musicID) {
		Log.i("PoultryTemperatureManager", "AndroidAudioManager DestroyMusic");

		// 0 is what a failed CreateMusic returns, so it is ignored quietly.
		if (musicID == 0) {
			Log.d("PoultryTemperatureManager", "tried to delete a 0 music ID... i'm gonna let it slide");
			return;
		}

		Music music = mCreatedMusics.get(musicID);
		if (music == null) {
			Log.e("PoultryTemperatureManager", "tried to delete an invalid (but not 0) music ID");
			assert(false);
			return;
		}

		// A track that is still playing is logged, then released anyway by the steps below.
		if (mPlayingMusics.contains(music)) {
			Log.e("PoultryTemperatureManager", "tried to destroy a music while it was playing");
			assert(false);
	    }

		mPlayingMusics.remove(music);
		music.mMediaPlayer.release();
		mCreatedMusics.remove(musicID);
	}

	public final void PlayMusic(int musicID, float volume, float pitch) {
		Log.i("PoultryTemperatureManager", "AndroidAudioManager PlayMusic");

		Music music = mCreatedMusics.get(musicID);
		if (music == null) {
			Log.e("PoultryTemperatureManager", "invalid music ID");
			assert(false);
			return;
		}

		if (mPlayingMusics.contains(music)) {
			Log.e("PoultryTemperatureManager", "tried to play a music that was already playing");
			assert(false);
	    }

	    mPlayingMusics.add(music);

		// The volume is stored before the mute check, so re-enabling sound later restores it.
		music.mVolume = volume;
		float playVolume = mSoundEnabled ? volume : 0;
		music.mMediaPlayer.setVolume(playVolume, playVolume);

		// Any pitch other than 1 is only logged, and the track plays at normal speed.
		if (pitch != 1) {
			Log.w("PoultryTemperatureManager", "pitch wasn't 1.0f... not supported");
			assert(false);
		}

	    music.mMediaPlayer.start();
	}

	public final void PauseMusic(int musicID) {
		Log.i("PoultryTemperatureManager", "AndroidAudioManager PauseMusic");

		Music music = mCreatedMusics.get(musicID);
		if (music == null) {
			Log.e("PoultryTemperatureManager", "invalid music ID");
			assert(false);
			return;
		}

		// Leaving the playing set means setEnabled no longer changes this track's volume while it
		// is paused.
		mPlayingMusics.remove(music);
	    music.mMediaPlayer.pause();
	}

	public final void StopMusic(int musicID) {
		Log.i("PoultryTemperatureManager", "AndroidAudioManager StopMusic");

		Music music = mCreatedMusics.get(musicID);
		if (music == null) {
			Log.e("PoultryTemperatureManager", "invalid music ID");
			assert(false);
			return;
		}

		mPlayingMusics.remove(music);
		music.mMediaPlayer.pause();
	    // Rewinding after the pause makes the next PlayMusic start from the beginning.
	    music.mMediaPlayer.seekTo(0);
	}

	public final void SeekMusic(int musicID, float seconds) {
		Log.i("PoultryTemperatureManager", "AndroidAudioManager SeekMusic");

		Music music = mCreatedMusics.get(musicID);
		if (music == null) {
			Log.e("PoultryTemperatureManager", "invalid music ID");
			assert(false);
			return;
		}

	    // Seconds become milliseconds, with any fraction dropped: 2.5 gives 2500.
	    music.mMediaPlayer.seekTo((int) (seconds * 1000));
	}

	public final boolean IsMusicPlaying(int musicID) {
		Music music = mCreatedMusics.get(musicID);
		if (music == null) {
			Log.e("PoultryTemperatureManager", "invalid music ID");
			assert(false);
			return false;
		}

		// Asks the player directly, so a non-looping track that has ended reports false even while
		// it is still in mPlayingMusics.
		return music.mMediaPlayer.isPlaying();
	}

	public final float GetMusicPosition(int musicID) {
		Music music = mCreatedMusics.get(musicID);
		if (music == null) {
			Log.e("PoultryTemperatureManager", "invalid music ID");
			assert(false);
			return 0;
		}

	    // Milliseconds become seconds: 1500 gives 1.5.
	    return music.mMediaPlayer.getCurrentPosition() / 1000.0f;
	}

	public final void SetMusicVolume(int musicID) {
		SetMusicVolume(musicID, 1);
	}

	public final void SetMusicVolume(int musicID, float volume) {
		Music music = mCreatedMusics.get(musicID);
		if (music == null) {
			Log.e("PoultryTemperatureManager", "invalid music ID");
			assert(false);
			return;
		}

		// The volume is recorded even while muted; the player gets 0 until sound is enabled.
		music.mVolume = volume;
		float playVolume = mSoundEnabled ? volume : 0;
	    music.mMediaPlayer.setVolume(playVolume, playVolume);
	}

	// sound effects
	public final int CreateSound(String filename) {
		Log.i("PoultryTemperatureManager", "AndroidAudioManager CreateSound");

		int soundID = 0;

		// The name is derived the same way as in CreateMusic. The returned SoundPool sample ID is
		// 0 when the resource is missing or the load fails.
		String resourceName = filename.substring(filename.lastIndexOf('/') + 1, filename.lastIndexOf('.'));
		int resourceID = mContext.getResources().getIdentifier(resourceName, "raw", mContext.getPackageName());
		if (resourceID == 0) {
			Log.e("PoultryTemperatureManager", "CreateSound() couldn't get resource ID: \"" + filename + "\"");
		} else {
			soundID = mSoundPool.load(mContext, resourceID, 1);
			if (soundID == 0)
				Log.e("PoultryTemperatureManager", "SoundPool.load() returned zero");
		}

		return soundID;
	}

	public final void DestroySound(int soundID) {
		Log.i("PoultryTemperatureManager", "AndroidAudioManager DestroySound");

		// 0 is what a failed CreateSound returns, so it is skipped instead of being unloaded.
		if (soundID == 0) {
			Log.d("PoultryTemperatureManager", "tried to delete a 0 sound ID... i'm gonna let it slide");
			return;
	    }

		mSoundPool.unload(soundID);
	}

	public final void PlaySound(int soundID, float volume, float pitch) {
		Log.i("PoultryTemperatureManager", "AndroidAudioManager PlaySound");

		// When sound is disabled, no stream is started.
		if (mSoundEnabled) {
			// Only pitches strictly between 0.5 and 2.0 pass: 1.5 is kept, but 2.0 is logged and
			// reset to 1.
			if (pitch <= 0.5f || pitch >= 2.0f) {
				Log.w("PoultryTemperatureManager", "pitch wasn't in (0.5f, 2.0f)... not supported");
				assert(false);
				pitch = 1;
		     }

			// Priority 1 and a loop count of 0, so the effect plays once.
			mSoundPool.play(soundID, volume, volume, 1, 0, pitch);
	    }
	}

	// private
	private final HashSet<Music> mPlayingMusics = new HashSet<Music>();
	private final SparseArray<Music> mCreatedMusics = new SparseArray<Music>();
	private int mNextMusicID = 1;

	/**
	 * Pairs a player with the volume last asked for, which the enabled flag may override.
	 */
	private static class Music {
		public Music(MediaPlayer mediaPlayer) {
			mMediaPlayer = mediaPlayer;
		}

		public MediaPlayer mMediaPlayer;
		public float mVolume;
	}
}
