import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener
{
   public static boolean soundEnabled = true;
   
   private int currentTrack;
   private Player[] players;
   private boolean[] looping;
   private int trackCount;

   public SoundPlayer(int maxTrackCount)
   {
      // Create array of player references.
      players = new Player[maxTrackCount];
      looping = new boolean[maxTrackCount];
      
      currentTrack = -1;
      trackCount = maxTrackCount;
   }
   
   /**
    * Reads exactly trackSize bytes; a shorter stream throws EOFException and the slot stays empty.
    */
   public final void loadTrack(InputStream is, int trackSize, String format, int index, boolean loop) throws Exception
   {
      // Cria um array de bytes do tamanho do áudio para ler o arquivo.
      byte[] track = new byte[trackSize];
      
      // Lê o arquivo da stream.
      new DataInputStream(is).readFully(track);
      
      // Cria um novo buffer de bytes a partir do array de bytes.
      ByteArrayInputStream memoryBuffer = new ByteArrayInputStream(track);
      
      // Cria o player de áudio com o formato especificado.
      players[index] = Manager.createPlayer(memoryBuffer, format);
      
      // Define o número de repetições.
      players[index].setLoopCount(loop ? 9998 : 1);
      looping[index] = loop;
      
      // Add the listener.
      players[index].addPlayerListener(this);
      
      // Faz o "prefetch" e realiza o arquivo de áudio.
      players[index].realize();
      // Realized and prefetched here so playTrack starts with less delay.
      players[index].prefetch();
   }

   // Toca o áudio especificado, parando a música anterior.
   public final void playTrack(int trackIndex)
   {
      // Only play the track if the sound is enabled and the track is valid.
      if (!soundEnabled || trackIndex < 0 || players[trackIndex] == null)
         return;
      
      try
      {
         // Aguarda até que nenhum áudio esteja tocando, exceto os em loop, que não terminam.
         for (int i = 0; i < trackCount; ++ i)
         {
            if (players[i] == null)
               continue;
            
            if (players[i].getState() == Player.STARTED && !looping[i])
            {
               Thread.sleep(50);
               
               i = 0;
               continue;
            }
         }
         
         // Se ainda não foi tocado nenhum áudio, ignora esta etapa.
         if (currentTrack >= 0)
            // Para a execução do player.
            players[currentTrack].stop();
         
         // Altera o player atual para o áudio especificado.
         currentTrack = trackIndex;
         
         players[currentTrack].prefetch();
         
         // Realiza e toca o áudio.
         players[currentTrack].realize();
         players[currentTrack].start();
      }
      catch (Exception e)
      {
      }
   }
   
   public final void stopTrack()
   {
      try
      {
         if (currentTrack >= 0)
         {
            // Pára a execução do player.
            players[currentTrack].stop();
            
            currentTrack = -1;
         }
      }
      catch (Exception e)
      {
      }
   }
   
   @Override
   public final void playerUpdate(Player player, String event, Object data)
   {
   }
}
