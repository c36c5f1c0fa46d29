#!/bin/sh
# Example price script, run by the ICS stand-in with the option file as its argument.
# Price: for each polygon rate class its clipped area times the class rate, plus a fee for
# each rate point. Writes "output" (price, currency, one line per class) and "log".
opt=$(tr -d '\r' < "$1")
get() { echo "$opt" | sed -n "s/^$1 //p" | head -n 1; }
polygon_rate=$(get polygon_rate)
point_rate=$(get point_rate)
output=$(get output)
log=$(get log)
temp_dir=$(get temp_dir)

tr -d '\r' < "$polygon_rate" | awk '
  BEGIN { rate["A"] = 2.0; rate["B"] = 0.5 }
  { a = $2 + 0; if (a < 0) a = -a; r = ($1 in rate) ? rate[$1] : 1.0
    p = a * r; total += p
    lines = lines sprintf("%s %.0f m2 x %.2f = %.2f\n", $1, a, r, p) }
  END { printf "%.2f\n%s", total, lines }' > "$temp_dir/polygons"
tr -d '\r' < "$point_rate" | awk '
  { n = $2 + 0; p = n * 10.0; total += p
    lines = lines sprintf("%s %d points x 10.00 = %.2f\n", $1, n, p) }
  END { printf "%.2f\n%s", total, lines }' > "$temp_dir/points"

price=$(awk 'FNR == 1 { s += $1 } END { printf "%.2f", s }' "$temp_dir/polygons" "$temp_dir/points")
{
  echo "$price"
  echo "SFr"
  sed 1d "$temp_dir/polygons"
  sed 1d "$temp_dir/points"
} > "$output"
echo "area $(get area)" > "$temp_dir/price.opt"
echo "price $price for product $(get product) of $(get user)" > "$log"
