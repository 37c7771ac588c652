10 REM Radon Sniffer detector script
20 T(0) = 5
30 T(3) = 1
40 T(7) = 1
50 T(8) = 0
84 T(4) = 0
2717 N$ = "%DETECTOR-NAME%"
2718 M$ = "%MAC-ADDRESS%"
RUN
